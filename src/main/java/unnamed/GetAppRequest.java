/*
 * Runs a server-side execute script that loads one app by id and, for an HTML5 game or an app not
 * in the catalog, also requests its embedded URL. The reply's "app" object becomes a VkApp. The
 * script reads app_id, owner_id and url from Args, so those three parameter names must match the
 * script.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetAppRequest extends ApiRequest {
    public GetAppRequest(int appId, int ownerId, String refUrl) {
        super("execute");
        param("code", "var result = {};" +
                "result.app = API.apps.get({\"app_id\": Args.app_id, \"extended\": 1, \"platform\": \"android\"}).items[0];" +
                "if (result.app) {" +
                "if (result.app.type == \"html5_game\" || result.app.is_in_catalog == 0) {" +
                "result.app.embed = API.apps.getEmbeddedUrl({\"app_id\": Args.app_id, \"owner_id\": Args.owner_id, \"url\": Args.url});" +
                "}" +
                "}" +
                "return result;");
        param("app_id", appId);
        param("owner_id", ownerId);
        param("url", refUrl);
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseApp(response);
    }

    public VkApp parseApp(Object response) throws JSONException {
        return new VkApp(((JSONObject) response).getJSONObject("app"));
    }
}
