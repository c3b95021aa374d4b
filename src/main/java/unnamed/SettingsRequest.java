/*
 * Base for requests to the site's settings endpoint; it sets the act and al parameters. Before
 * sending, subclasses that return true from needsHash get the account's settings hash, which is
 * fetched with PasswordCheck once and then cached in the current account's credentials.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.SiteRequest;

public abstract class SettingsRequest<T> extends SiteRequest<T> {
    public SettingsRequest(String action) {
        super("settings");
        param("act", action);
        param("al", 1);
    }

    /**
     * Subclasses override this to return true when their action needs the hash parameter.
     */
    protected boolean needsHash() {
        return false;
    }

    @Override
    protected void onRequestSync() throws IOException, JSONException {
        if (needsHash()) {
            SessionLoader.Credentials credentials = AccountManager.getCurrentAccount().credentials;
            // The hash is fetched only while the cache is null, and PasswordCheck may return null,
            // in which case it is fetched again on the next request.
            if (credentials.settingsHash == null) credentials.settingsHash = (String) new PasswordCheck().execSync();
            param("hash", credentials.settingsHash);
        }
    }
}
