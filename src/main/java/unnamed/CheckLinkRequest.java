/*
 * Sends a URL to utils.checkLink and returns only the reply's "link" string, which optString makes
 * empty when the key is missing.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class CheckLinkRequest extends ApiRequest {
    public CheckLinkRequest(String url) {
        super("utils.checkLink");
        param("url", url);
    }

    @Override
    public Object parseResponse(Object r) {
        return parseLink(r);
    }

    public String parseLink(Object i) {
        JSONObject o = (JSONObject) i;
        return o.optString("link");
    }
}
