/*
 * load runs loadSync on a new thread and reports to the callback on that thread, not the main one.
 * loadSync gets an exchange token, then requests the login address itself, hop by hop with
 * redirects turned off, collecting session cookies from every response.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;

/**
 * Makes a web session of the desktop site for the current account: the API gives an exchange
 * token (auth.getExchangeToken), and {vkdesktop}/login?exchange_token=... answers with the
 * remixsid/remixstid cookies, along its redirects.
 */
public class SessionLoader {

    public static void load(SessionCallback callback) {
        new Thread(() -> {
            Credentials credentials;
            try {
                credentials = loadSync();
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            // onCredentials is outside the try, so an exception thrown by the callback is not
            // routed to onError.
            callback.onCredentials(credentials);
        }, "session-loader").start();
    }

    public static Credentials loadSync() throws IOException, JSONException {
        String token = (String) new GetExchangeTokenRequest().execSync();
        String host = AppSettings.getVkDesktopHost();
        String url = (host.contains("://") ? host : "https://" + host) + "/login?exchange_token=" + token;
        // Redirects are followed by hand so that the Set-Cookie headers of each intermediate
        // response can be read. At most five requests are made.
        OkHttpClient client = APIExecutor.getClient().newBuilder().followRedirects(false).followSslRedirects(false).build();
        Credentials credentials = new Credentials();
        for (int i = 0; i < 5 && url != null; i++) {
            try (Response response = client.newCall(new Request.Builder().url(url)
                    .header("User-Agent", APIExecutor.getFullAgent()).build()).execute()) {
                for (String cookie : response.headers("Set-Cookie")) {
                    // Only the name=value part before the first semicolon counts: "remixsid=abc;
                    // path=/" gives the name remixsid and the value abc. A cookie without "=" is
                    // skipped.
                    String pair = cookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq < 0) continue;
                    String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
                    if (name.equals("remixsid")) credentials.sid = credentials.remixsid = value;
                    else if (name.equals("remixstid")) credentials.stid = value;
                }
                String location = response.isRedirect() ? response.header("Location") : null;
                // Location is resolved against the URL just requested, so a relative "/feed"
                // continues on the same host. A missing Location or a non-redirect answer ends the
                // loop.
                HttpUrl next = location == null ? null : response.request().url().resolve(location);
                url = next == null ? null : next.toString();
            }
        }
        if (credentials.remixsid == null) throw new IOException("No session cookie");
        return credentials;
    }

    public static class Credentials {
        public String sid, stid, remixsid, settingsHash, shareTimehash;
        public SparseArray<String> imHashes = new SparseArray<>();
    }

    public interface SessionCallback {
        void onCredentials(Credentials credentials);

        void onError(Exception e);
    }
}
