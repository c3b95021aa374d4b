/*
 * Calls auth.refreshToken with a fixed v parameter of 5.95 and returns the token string; a reply
 * without token throws JSONException from getString.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RefreshTokenRequest extends ApiRequest {
    public RefreshTokenRequest() {
        super("auth.refreshToken");
        param("v", "5.95");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseToken(response);
    }

    public String parseToken(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        return o.getString("token");
    }
}
