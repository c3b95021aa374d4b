/*
 * Calls the captcha.force API method with no parameters and no typed result.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class ForceCaptchaRequest extends ApiRequest<Void> {
    public ForceCaptchaRequest() {
        super("captcha.force");
    }
}
