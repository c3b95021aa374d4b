/*
 * Runs one execute call that lists a user's online friends and then loads their profiles. The
 * reply is parsed into UserProfile objects with PagedList.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetOnlineFriends extends ApiRequest {
    public GetOnlineFriends(int id, GetFriends.FriendsOrder order, int offset, int count) {
        super("execute");
        // friends.getOnline yields ids, which are passed straight to users.get. An empty result
        // returns [] so users.get is never called without ids.
        param("code", "var response = {};" +
                    "response.online = API.friends.getOnline({\"fields\": Args.fields, " +
                        "\"count\": Args.count, " +
                        "\"offset\": Args.offset, " +
                        "\"user_id\": Args.user_id, " +
                        "\"order\": Args.order});" +
                "if (response.online.length == 0) return [];" +
                "return API.users.get({\"user_ids\": response.online, " +
                        "\"fields\": Args.fields});");
        param("user_id", id);
        param("count", count);
        param("offset", offset);
        // Lowercases the shared FriendsOrder constant; for example, MOBILE is sent as "mobile".
        param("order", order.toString().toLowerCase());
        param("fields", "photo_100,online,verified,online_app,online_mobile");
    }

    @Override
    public Object parseResponse(Object response) {
        return parseUsers(response);
    }

    public List<UserProfile> parseUsers(Object response) {
        // The script always returns an array, so the cast holds; no one online gives an empty
        // list.
        return new PagedList<>((JSONArray) response, UserProfile.class);
    }
}
