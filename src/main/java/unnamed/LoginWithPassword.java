/*
 * Sends the password together with the activation hash to the pass_validate action of
 * al_login.php. PasswordCheck issues it after the user confirms, and no parsed result is expected.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class LoginWithPassword extends SiteRequest<Void> {
    public LoginWithPassword(String hash, String password) {
        super("al_login.php");
        param("_http", 0);
        param("act", "pass_validate");
        param("al", 1);
        param("hash", hash);
        param("pass", password);
    }
}
