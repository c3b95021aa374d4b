/*
 * Looks up one group by id with the requested fields and parses the reply into UserProfile
 * objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetGroupsById extends ApiRequest {
    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseGroups(response);
    }

    public GetGroupsById(int groupId, String... fields) {
        super("groups.getById");
        param("group_ids", groupId);
        param("fields", TextUtils2.join(fields, ","));
    }

    public List<UserProfile> parseGroups(Object response) throws JSONException {
        ArrayList<UserProfile> groups = new ArrayList<>();
        // Unlike GetGroups, this reply is a bare JSON array with no "items" wrapper, so the cast
        // expects a JSONArray and fails on any other shape.
        JSONArray items = (JSONArray) response;
        for (int i = 0; i < items.length(); i++) {
            groups.add(new UserProfile(items.getJSONObject(i)));
        }
        return groups;
    }
}
