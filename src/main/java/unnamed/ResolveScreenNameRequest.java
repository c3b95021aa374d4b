/*
 * Resolves a screen name into a Triple of object type, object id and negated group id.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class ResolveScreenNameRequest extends ApiRequest {
    public ResolveScreenNameRequest(String screenName) {
        super("utils.resolveScreenName");
        param("screen_name", screenName);
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseResolved(r);
    }

    public Triple<String, Integer, Integer> parseResolved(Object i) throws JSONException {
        JSONObject o = (JSONObject) i;
        // getString and getInt throw JSONException when "type" or "object_id" is missing, while a
        // missing group_id yields 0; e.g. group_id 7 gives -7.
        return new Triple<>(o.getString("type"), o.getInt("object_id"), -o.optInt("group_id"));
    }
}
