/*
 * Builds and sends API calls over one shared OkHttp client. execute merges the request's
 * parameters with defaults, posts them as a form, and returns the reply's "response" value or
 * throws ApiException for an "error" object. enqueue runs a request's execSync on a thread pool
 * and hands the result or exception to the callback on that worker thread.
 */
package ru.quavorio.sovalite.core.api;

import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

import unnamed.AccountInfo;
import unnamed.AccountManager;

/**
 * Sends API requests to https://{apiUrl}/method/{name} (AppSettings.getApiUrl) and reads the
 * "response" or "error" of the reply. A host setting that already holds a scheme, such as
 * http://127.0.0.1:8080, is used as it is.
 */
public class APIExecutor {
    /**
     * Sent as "v" only when the request sets no "v" of its own.
     */
    static final String API_VERSION = "5.103";
    private static OkHttpClient client;
    /**
     * A cached pool starts threads as needed, so queued requests run in parallel with no ordering
     * between them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that concurrent first calls still build a single shared client.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        return client;
    }

    public static String getLangCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getFullAgent() {
        return "SovaLite/" + SVApp.getVersionCode() + " (Android " + Build.VERSION.RELEASE + "; SDK " + Build.VERSION.SDK_INT
                + "; " + Build.MANUFACTURER + " " + Build.MODEL + "; " + getLangCode() + ")";
    }

    /**
     * "api.vk.com" gives "https://api.vk.com"; a value with a scheme is kept.
     */
    static String hostUrl(String host) {
        return host.contains("://") ? host : "https://" + host;
    }

    static <T> void enqueue(ApiRequest<T> request, ApiCallback<T> callback) {
        executor.execute(() -> {
            T result;
            try {
                result = request.execSync();
                if (callback != null) callback.onSuccess(result);
            } catch (Exception e) {
                // With no callback, failures are only printed.
                if (callback != null) callback.onFailed(e);
                else e.printStackTrace();
            }
        });
    }

    static Object execute(ApiRequest<?> request) throws IOException, JSONException {
        // Copied so the defaults added below never land in the request's own map; the
        // LinkedHashMap keeps the request's order and appends the defaults after it.
        Map<String, String> params = new LinkedHashMap<>(request.getParams());
        if (!params.containsKey("v")) params.put("v", API_VERSION);
        if (!params.containsKey("lang")) params.put("lang", getLangCode());
        AccountInfo account = AccountManager.getCurrentAccount();
        // An explicit access_token wins; with no current account the call goes out without a
        // token.
        if (!params.containsKey("access_token") && account != null) params.put("access_token", account.token);
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet())
            body.add(param.getKey(), param.getValue());
        Request httpRequest = new Request.Builder()
                .url(hostUrl(AppSettings.getApiUrl()) + "/method/" + request.getMethod())
                .header("User-Agent", getFullAgent())
                .post(body.build())
                .build();
        try (Response response = getClient().newCall(httpRequest).execute()) {
            // The body is parsed whatever the HTTP status, so a non-JSON body throws
            // JSONException.
            JSONObject json = new JSONObject(response.body().string());
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                ApiException e = new ApiException(error.optInt("error_code"), error.optString("error_msg"));
                // redirect_uri is kept only when present; otherwise description is null.
                e.description = error.optString("redirect_uri", null);
                throw e;
            }
            // opt gives null when "response" is absent; otherwise the value may be an object, an
            // array or a plain value, which parseResponse casts.
            return json.opt("response");
        }
    }
}
