/*
 * Requests the payments buy page on the mobile host and does not follow the redirect. It records
 * the redirect path instead, and parseResponse always throws ApiException code 17 with the mobile
 * host address plus that path in description. Callers read the target from the exception; if no
 * redirect occurred, the path part is "null".
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.core.api.SiteRequest;

public class PaymentRedirect extends SiteRequest {
    private String path;

    public PaymentRedirect() {
        super("payments?act=buy_votes");
    }

    @Override
    public boolean onRedirect(String path) {
        this.path = path;
        return false;
    }

    @Override
    public Object parseResponse(Object response) {
        ApiException exc = new ApiException(17, "redirect");
        exc.description = "https://m.vk.com" + path;
        throw exc;
    }

    @Override
    public boolean isMobileHost() {
        return true;
    }
}
