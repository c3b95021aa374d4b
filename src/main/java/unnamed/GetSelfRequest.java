/*
 * Fetches the current user's profile with a fixed field list via users.get and returns it as a raw
 * JSONObject.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetSelfRequest extends ApiRequest {

    public GetSelfRequest() {
        super("users.get");
        param("fields", "city,sex,country,photo_100,photo_200,timezone,photo_max_orig,bdate");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseUser(response);
    }

    public JSONObject parseUser(Object response) throws JSONException {
        // The reply is an array and only its first element is returned; an empty array makes
        // getJSONObject(0) throw JSONException.
        return ((JSONArray) response).getJSONObject(0);
    }
}
