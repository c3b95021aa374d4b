/*
 * Loads al_settings.php for the current account and extracts a token string from the reply.
 * PasswordCheck passes this token to ActivationHashRequest as the encrypted id.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class SettingsTokenRequest extends SiteRequest {
    /**
     * Captures text between escaped quotes just before the closing "]" of an array. The greedy .*
     * makes it take the longest such span.
     */
    private static final Pattern pattern = Pattern.compile("\\[.*,.*?\"\\\\\"(.*)\\\\\"\"\\]");

    @Override
    public Object parseResponse(Object response) {
        return parseToken(response);
    }

    public SettingsTokenRequest() {
        super("al_settings.php");
        param("al", -1);
        param("al_id", AccountManager.getCurrentId());
        param("_rndVer", 70083);
        param("_ref", "feed");
        param("__query", "settings");
    }

    public String parseToken(Object response) {
        String html = (String) response;
        Matcher matcher = pattern.matcher(html);
        // The result is null when the reply has no bracketed escaped string.
        return matcher.find() ? matcher.group(1) : null;
    }
}
