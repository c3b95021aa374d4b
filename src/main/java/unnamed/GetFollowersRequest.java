/*
 * Requests one page of a user's followers with the chosen profile fields and parses the reply
 * object into an ItemList of UserProfile.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetFollowersRequest extends ApiRequest {
    public GetFollowersRequest(int userId, int offset, int count, String... fields) {
        super("users.getFollowers");
        param("user_id", userId);
        param("offset", offset);
        param("count", count);
        // The field names go out as one comma-separated string; e.g. "photo_100" and "sex" become
        // "photo_100,sex", and an empty list sends an empty string.
        param("fields", TextUtils.join(",", fields));
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseFollowers(r);
    }

    public ItemList<UserProfile> parseFollowers(Object r) throws JSONException {
        return new ItemList<>((JSONObject) r, UserProfile.class);
    }
}
