/*
 * Client for the Last.fm web API over OkHttp; it logs in for a session, publishes the now-playing
 * track and scrobbles plays. init must run first, since it opens the private SharedPreferences
 * holding the username and session key. Every public method other than init reaches checkInit and
 * throws without it. Each request is a TreeMap of parameters signed by sign, then posted
 * form-encoded through constructArgs. Results are handled in OkHttp callbacks off the calling
 * thread. nowPlaying and scrobbled hold per-process state that stops the same track being sent
 * twice.
 */
package ru.quavorio.sovalite.utils.generic;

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

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class Scrobbler {

    private static final String API_KEY = "YOUR_LASTFM_API_KEY",
            SHARED_SECRET = "YOUR_LASTFM_SHARED_SECRET",
            API_URL = "https://ws.audioscrobbler.com/2.0/",
            PREF_USERNAME = "username",
            PREF_SK = "sessionKey";

    /**
     * One shared client for all requests.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().build();
    private static SharedPreferences scrobblePrefs;
    private static boolean isInitialized = false;
    /**
     * Id of the last track sent as now playing; only a different id triggers a new update.
     */
    private static String nowPlaying;
    /**
     * Ids scrobbled in this process; nothing here removes entries, so each id is scrobbled at most
     * once until the process restarts.
     */
    private static List<String> scrobbled = new ArrayList<>();

    public static void init(Context context) {
        scrobblePrefs = context.getSharedPreferences("scrobble_lastfm", Context.MODE_PRIVATE);
        isInitialized = true;
    }

    /**
     * True once tryAuth has stored a session key and deAuth has not removed it.
     */
    public static boolean isAuthorized() {
        return getSessionKey() != null;
    }

    public static String getUserName() {
        return isAuthorized() ? scrobblePrefs.getString(PREF_USERNAME, null) : null;
    }

    public static void deAuth() {
        checkInit();
        scrobblePrefs.edit()
                .remove(PREF_USERNAME)
                .remove(PREF_SK)
                .apply();
    }

    private static String getSessionKey() {
        checkInit();
        return scrobblePrefs.getString(PREF_SK, null);
    }

    private static void checkInit() {
        if (!isInitialized) {
            throw new RuntimeException("Scrobbler not initialized!");
        }
    }

    /**
     * Returns quietly when no session exists or when trackId matches the last one sent. A duration
     * of -1 means unknown and is omitted. api_sig is computed before format is added, so format is
     * sent but not signed. Failures are only logged.
     */
    public static void updateNowPlaying(String artist, String track, long duration, String trackId) {
        checkInit();
        String sessionKey = scrobblePrefs.getString(PREF_SK, null);
        if (sessionKey == null) return;
        if (nowPlaying != null && nowPlaying.equals(trackId)) return;
        nowPlaying = trackId;
        TreeMap<String, String> args = new TreeMap<>();
        args.put("method", "track.updateNowPlaying");
        args.put("api_key", API_KEY);
        args.put("sk", sessionKey);
        args.put("artist", artist);
        args.put("track", track);
        if (duration != -1L) args.put("duration", String.valueOf(duration));
        args.put("api_sig", sign(args));
        args.put("format", "json");
        client.newCall(new Request.Builder()
                .url(API_URL)
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), constructArgs(args)))
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("sova-lastfm", "Can't update now playing to \"" + artist + " - " + track + "\":", e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) throw new IOException();
                Log.d("sova-lastfm", "Successfully updated now playing to \"" + artist + " - " + track + "\", response: " +
                        response.body().string());
            }
        });
    }

    /**
     * timestamp arrives in milliseconds, with 0 meaning now, and is sent in seconds, so 90500
     * becomes 90. The id joins scrobbled before the request is made, so a failed request is not
     * retried. The [0]-suffixed names submit one entry of a batch.
     */
    public static void scrobble(long timestamp, String artist, String track, long duration, String trackId) {
        checkInit();
        String sessionKey = scrobblePrefs.getString(PREF_SK, null);
        if (timestamp == 0) timestamp = System.currentTimeMillis();
        timestamp /= 1000L;
        if (sessionKey == null) return;
        if (scrobbled.contains(trackId)) return;
        TreeMap<String, String> args = new TreeMap<>();
        args.put("method", "track.scrobble");
        args.put("api_key", API_KEY);
        args.put("sk", sessionKey);
        args.put("artist[0]", artist);
        args.put("track[0]", track);
        args.put("timestamp[0]", String.valueOf(timestamp));
        if (duration != -1L) args.put("duration", String.valueOf(duration));
        args.put("api_sig", sign(args));
        args.put("format", "json");
        scrobbled.add(trackId);
        client.newCall(new Request.Builder()
                .url(API_URL)
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), constructArgs(args)))
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("sova-lastfm", "Can't scrobble \"" + artist + " - " + track + "\":", e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) throw new IOException();
                Log.d("sova-lastfm", "Successfully scrobbled " + "\"" + artist + " - " + track + "\", response: " +
                        response.body().string());
            }
        });
    }

    /**
     * Re-sorts the map and joins URL-encoded key=value pairs with &, so artist[0] with value A B
     * becomes artist%5B0%5D=A+B.
     */
    private static String constructArgs(Map<String, String> args) {
        // hack to sort args
        Map<String, String> treeSorted = new TreeMap<>(args);

        StringBuilder res = new StringBuilder();
        for (Map.Entry<String, String> pair : treeSorted.entrySet()) {
            if (res.length() > 0) res.append("&");
            try {
                res.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                res.append("=");
                res.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return res.toString();
    }

    /**
     * Trades username and password for a session with auth.getMobileSession. On success the
     * returned name and key are saved, making isAuthorized true, and onSuccess is called. An HTTP
     * error, a network failure or a response lacking session.name or session.key calls onFailed.
     */
    public static void tryAuth(String name, String passwd, final AuthCallback callback) {
        checkInit();
        TreeMap<String, String> args = new TreeMap<>();
        args.put("method", "auth.getMobileSession");
        args.put("api_key", API_KEY);
        args.put("username", name);
        args.put("password", passwd);
        args.put("api_sig", sign(args));
        args.put("format", "json");
        client.newCall(new Request.Builder()
                .url(API_URL)
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), constructArgs(args)))
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callback.onFailed();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    callback.onFailed();
                } else {
                    try {
                        JSONObject resp = new JSONObject(response.body().string());
                        JSONObject session = resp.getJSONObject("session");
                        String userName = session.getString("name"), sessionKey = session.getString("key");
                        scrobblePrefs.edit().putString(PREF_USERNAME, userName).putString(PREF_SK, sessionKey).apply();
                        callback.onSuccess();
                    } catch (JSONException e) {
                       e.printStackTrace();
                       callback.onFailed();
                    }
                }
            }
        });
    }

    /**
     * Concatenates each key and value in map iteration order, appends the shared secret and hashes
     * with MD5. Callers pass a TreeMap, so keys come alphabetically: {api_key=k, method=m} gives
     * "api_keykmethodm" followed by the secret.
     */
    private static String sign(Map<String, String> params) {
        StringBuilder sig = new StringBuilder();
        for (Map.Entry<String, String> pair : params.entrySet()) {
            sig.append(pair.getKey());
            sig.append(pair.getValue());
        }
        sig.append(SHARED_SECRET);
        return md5(sig.toString());
    }

    /**
     * Lowercase hex of the digest: 0xFF & maps a negative byte into 0..255 and the loop pads
     * single digits, so 0x0A gives "0a" and the result is 32 characters. Returns null only if MD5
     * is unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Outcome of tryAuth, delivered on the network callback thread.
     */
    public interface AuthCallback {
        void onSuccess();

        void onFailed();
    }
}
