package ru.quavorio.sovalite.core.api;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

import ru.quavorio.sovalite.core.AppSettings;

import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.SessionLoader;

/**
 * A page of the desktop site (AppSettings.getVkDesktopHost, or its m. host when isMobileHost),
 * sent with the current account's session cookies. parseResponse gets the page text.
 * Redirects are not followed: onRedirect gets the Location header, and when it returns true the
 * request is sent again.
 */
public class SiteRequest<T> extends ApiRequest<T> {
    /**
     * The JSON part of an "al" reply in its older form, "...<!json>{...}<!>...".
     */
    protected static final Pattern jsonPattern = Pattern.compile("<!json>(.*?)(?:<!>|$)", Pattern.DOTALL);
    private static OkHttpClient client;

    public SiteRequest(String path) {
        super(path);
    }

    /**
     * Runs on the request's thread before each send; subclasses fetch the hashes they need here.
     */
    protected void onRequestSync() throws IOException, JSONException {
    }

    public boolean onRedirect(String location) {
        return false;
    }

    public boolean isMobileHost() {
        return false;
    }

    public boolean skipsSession() {
        return false;
    }

    private static synchronized OkHttpClient getSiteClient() {
        if (client == null)
            client = APIExecutor.getClient().newBuilder().followRedirects(false).followSslRedirects(false).build();
        return client;
    }

    private String getHostUrl() {
        String host = AppSettings.getVkDesktopHost();
        if (isMobileHost() && !host.contains("://")) host = "m." + host;
        return APIExecutor.hostUrl(host);
    }

    @Override
    public T execSync() throws IOException, JSONException {
        AccountInfo account = AccountManager.getCurrentAccount();
        // The session comes first: onRequestSync keeps its hashes in it.
        if (!skipsSession() && account.credentials == null) account.credentials = SessionLoader.loadSync();
        onRequestSync();
        Request.Builder builder = new Request.Builder()
                .url(getHostUrl() + "/" + getMethod())
                .header("User-Agent", APIExecutor.getFullAgent());
        if (!getParams().isEmpty()) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> param : getParams().entrySet())
                body.add(param.getKey(), param.getValue());
            builder.post(body.build());
        }
        if (!skipsSession())
            builder.header("Cookie", "remixsid=" + account.credentials.remixsid + "; remixstid=" + account.credentials.stid);
        String text;
        try (Response response = getSiteClient().newCall(builder.build()).execute()) {
            if (response.isRedirect() && onRedirect(response.header("Location", "")))
                return execSync();
            text = response.body().string();
        }
        return parseResponse(text);
    }
}
