/*
 * Requests one page of a user's groups with the caller's fields and turns each item of the reply's
 * "items" array into a UserProfile.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetGroups extends ApiRequest {
    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseGroups(response);
    }

    public GetGroups(int userId, int offset, int count, String... fields) {
        super("groups.get");
        param("user_id", userId);
        param("count", count);
        param("offset", offset);
        // parseGroups reads every item as a JSON object, which needs the full group objects that
        // extended=1 requests.
        param("extended", 1);
        // The varargs are joined with commas; for example, ("name", "photo_100") becomes
        // "name,photo_100".
        param("fields", TextUtils2.join(fields, ","));
    }

    public List<UserProfile> parseGroups(Object response) throws JSONException {
        ArrayList<UserProfile> groups = new ArrayList<>();
        JSONArray items = ((JSONObject) response).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            groups.add(new UserProfile(items.getJSONObject(i)));
        }
        return groups;
    }
}
