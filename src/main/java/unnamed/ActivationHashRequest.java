/*
 * Posts the encrypted id from SettingsTokenRequest to activation.php and pulls the quoted value
 * that follows ", hash: '" out of the returned page. PasswordCheck passes that value to
 * LoginWithPassword, and parseHash returns null when the page has no such fragment.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class ActivationHashRequest extends SiteRequest {
    private static final Pattern hashPattern = Pattern.compile(", hash: '(.*?)',");

    @Override
    public Object parseResponse(Object response) {
        return parseHash(response);
    }

    public ActivationHashRequest(String cryptedId) {
        super("activation.php");
        param("al", 1);
        param("act", "pass_validate_box");
        param("hash", cryptedId);
    }

    public String parseHash(Object response) {
        String html = (String) response;
        Matcher matcher = hashPattern.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }
}
