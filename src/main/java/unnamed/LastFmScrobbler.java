/*
 * Sends Last.fm login, now-playing and scrobble calls through one shared OkHttp client, keeping
 * the session key and username in private SharedPreferences. init must run before the other calls,
 * since they go through checkInitialized and throw otherwise. login stores the session returned by
 * auth.getMobileSession; updateNowPlaying and scrobble send nothing while no session key is
 * stored. Each request builds its parameters in a sorted map, signs them with an MD5 digest, adds
 * format=json, and posts them form-encoded to the URL stored under lastfmUrl in the app settings,
 * or to the public Last.fm endpoint by default.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.AppSettings;

public class LastFmScrobbler {
    private static OkHttpClient client = new OkHttpClient.Builder().build();
    private static SharedPreferences prefs;
    private static boolean initialized = false;

    /**
     * Ids already sent by scrobble in this process; kept only in memory and never cleared, so each
     * id is scrobbled at most once until the process restarts.
     */
    private static List<String> scrobbledIds = new ArrayList<>();

    public static void init(Context c) {
        prefs = c.getSharedPreferences("scrobble_lastfm", Context.MODE_PRIVATE);
        initialized = true;
    }

    public static boolean isLoggedIn() {
        // Goes through getSessionKey, so this also throws before init.
        return getSessionKey() != null;
    }

    public static String getUsername() {
        // A stored username without a session key still yields null.
        if (isLoggedIn()) return prefs.getString("username", null);
        return null;
    }

    public static void logout() {
        checkInitialized();
        // Removing the session key makes isLoggedIn false and turns later now-playing and scrobble
        // calls into no-ops.
        prefs.edit().remove("username").remove("sessionKey").apply();
    }

    private static String getSessionKey() {
        checkInitialized();
        return prefs.getString("sessionKey", null);
    }

    private static void checkInitialized() {
        if (!initialized) throw new RuntimeException("Scrobbler not initialized!");
    }

    /**
     * Id of the track last sent to updateNowPlaying; a repeat of the same id is not sent again.
     */
    private static String lastNowPlaying;

    public static void updateNowPlaying(final String artist, final String track, long duration, String scrobbleId) {
        checkInitialized();
        final String sessionKey = prefs.getString("sessionKey", null);
        if (sessionKey == null) return;
        if (lastNowPlaying != null && lastNowPlaying.equals(scrobbleId)) return;
        // Recorded before the request is sent, so a failed update is not retried for the same id.
        lastNowPlaying = scrobbleId;
        // TreeMap keeps keys sorted, which sign relies on to concatenate them in alphabetical
        // order.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("method", "track.updateNowPlaying");
        params.put("api_key", "YOUR_LASTFM_API_KEY");
        params.put("sk", sessionKey);
        params.put("artist", artist);
        params.put("track", track);
        // A duration of -1 means unknown and leaves the parameter out.
        if (duration != -1) params.put("duration", String.valueOf(duration));
        params.put("api_sig", sign(params));
        // Added after api_sig, so format is not part of the signed string.
        params.put("format", "json");
        Request r = new Request.Builder()
                .url(AppSettings.getPrefs().getString("lastfmUrl", "https://ws.audioscrobbler.com/2.0/"))
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), buildQuery(params)))
                .build();
        // enqueue runs the callback on an OkHttp worker thread, not on the caller's thread.
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status skips the success log by throwing from the callback.
                if (!response.isSuccessful()) throw new IOException();
                Log.d("sova-lastfm", "Successfully updated now playing to \"" + artist + " - " + track + "\", response: " + response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("sova-lastfm", "Can't update now playing to \"" + artist + " - " + track + "\":", e);
            }
        });
    }

    public static void scrobble(long time, final String artist, final String track, long duration, String scrobbleId) {
        checkInitialized();
        final String sessionKey = prefs.getString("sessionKey", null);
        // A time of 0 means now; the value is in milliseconds and is sent in whole seconds, so
        // 1234567 becomes 1234.
        if (time == 0) time = System.currentTimeMillis();
        time /= 1000;
        if (sessionKey != null && !scrobbledIds.contains(scrobbleId)) {
            TreeMap<String, String> params = new TreeMap<>();
            params.put("method", "track.scrobble");
            params.put("api_key", "YOUR_LASTFM_API_KEY");
            params.put("sk", sessionKey);
            params.put("artist[0]", artist);
            params.put("track[0]", track);
            params.put("timestamp[0]", String.valueOf(time));
            if (duration != -1) params.put("duration", String.valueOf(duration));
            params.put("api_sig", sign(params));
            params.put("format", "json");
            // The id is recorded before the request goes out, so a later call with the same id is
            // skipped even if this request fails.
            scrobbledIds.add(scrobbleId);
            Request r = new Request.Builder()
                    .url(AppSettings.getPrefs().getString("lastfmUrl", "https://ws.audioscrobbler.com/2.0/"))
                    .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), buildQuery(params)))
                    .build();
            client.newCall(r).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) throw new IOException();
                    Log.d("sova-lastfm", "Successfully scrobbled \"" + artist + " - " + track + "\", response: " + response.body().string());
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("sova-lastfm", "Can't scrobble \"" + artist + " - " + track + "\":", e);
                }
            });
        }
    }

    /**
     * Copies into a TreeMap so pairs come out sorted whatever map is passed, then URL-encodes each
     * key and value as UTF-8 and joins them with "&"; for example {b=x y, a=1} becomes
     * "a=1&b=x+y".
     */
    private static String buildQuery(Map<String, String> params) {
        Map<String, String> map = new TreeMap<>(params);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (builder.length() > 0) builder.append("&");
            try {
                builder.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                builder.append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return builder.toString();
    }

    public static void login(String username, String password, final AuthCallback callback) {
        checkInitialized();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("method", "auth.getMobileSession");
        params.put("api_key", "YOUR_LASTFM_API_KEY");
        params.put("username", username);
        params.put("password", password);
        params.put("api_sig", sign(params));
        params.put("format", "json");
        Request r = new Request.Builder()
                .url(AppSettings.getPrefs().getString("lastfmUrl", "https://ws.audioscrobbler.com/2.0/"))
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), buildQuery(params)))
                .build();
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is reported as a failure without reading the body.
                if (!response.isSuccessful()) callback.onFailure();
                else {
                    try {
                        // Expects a JSON body with a "session" object holding "name" and "key"; a
                        // missing field lands in the JSONException branch and reports failure.
                        JSONObject o = new JSONObject(response.body().string()).getJSONObject("session");
                        String username = o.getString("name");
                        String key = o.getString("key");
                        // The name returned by the server is stored, not the one passed in.
                        prefs.edit().putString("username", username).putString("sessionKey", key).apply();
                        callback.onSuccess();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Concatenates each key and value with no separators in the map's iteration order, appends the
     * fixed secret string and hashes the result; for {a=1, b=2} the hashed text is "a1b2" followed
     * by the secret. Callers pass a TreeMap, so that order is alphabetical.
     */
    private static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> s : params.entrySet()) {
            sb.append(s.getKey()).append(s.getValue());
        }
        sb.append("YOUR_LASTFM_API_SECRET");
        return md5(sb.toString());
    }

    /**
     * Receives the outcome of login on OkHttp's callback thread, so implementations that touch
     * views must switch to the main thread themselves.
     */
    public interface AuthCallback {
        void onSuccess();

        void onFailure();
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(s.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives
                // "ff" rather than eight digits; the loop pads single digits, so 10 becomes "0a".
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
