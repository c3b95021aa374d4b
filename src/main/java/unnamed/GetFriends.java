/*
 * Requests one page of a user's friends with a fixed field set and turns each item into a
 * UserProfile. FriendsOrder supplies the sort order, which is lowercased into the order parameter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetFriends extends ApiRequest {
    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseFriends(response);
    }

    public GetFriends(int userId, FriendsOrder order, int offset, int count) {
        super("friends.get");
        param("user_id", userId);
        param("count", count);
        param("offset", offset);
        // For example, FriendsOrder.HINTS is sent as "hints".
        param("order", order.toString().toLowerCase());
        param("fields", "photo_100,online,verified,online_app,online_mobile,last_seen,sex");
    }

    public List<UserProfile> parseFriends(Object response) throws JSONException {
        ArrayList<UserProfile> users = new ArrayList<>();
        // The reply must be an object with an "items" array; otherwise getJSONArray throws
        // JSONException.
        JSONArray items = ((JSONObject) response).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            users.add(new UserProfile(items.getJSONObject(i)));
        }
        return users;
    }

    /**
     * Constant names become API order values only by lowercasing, so a new constant must match an
     * accepted value in lowercase. GetOnlineFriends reuses this enum.
     */
    public enum FriendsOrder {
        HINTS, RANDOM, MOBILE, NAME, COUNT;
    }
}
