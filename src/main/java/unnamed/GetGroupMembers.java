/*
 * Builds a groups.getMembers request for one page of a group's members, selected by offset and
 * count, and parses the response into a PagedList of UserProfile.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetGroupMembers extends ApiRequest {

    public GetGroupMembers(int groupId, int offset, int count, String... fields) {
        super("groups.getMembers");
        param("group_id", groupId);
        param("offset", offset);
        param("count", count);
        // The field names are comma-joined, so ("sex", "photo_50") becomes "sex,photo_50", and
        // passing no fields sends an empty string.
        param("fields", TextUtils.join(",", fields));
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseMembers(response);
    }

    public PagedList<UserProfile> parseMembers(Object response) throws JSONException {
        // The whole response object goes to PagedList, with UserProfile.class as the element type.
        return new PagedList<>((JSONObject) response, UserProfile.class);
    }
}
