/*
 * Runs one execute call that fetches incoming or outgoing friend requests and then loads the
 * requesting users' profiles. parseRequests turns the profiles into UserProfile objects and copies
 * each request's timestamp onto the matching user.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetFriendRequests extends ApiRequest {
    public GetFriendRequests(int offset, int count, boolean out) {
        super("execute");
        // The script reads its inputs from Args, so the param calls below feed it. When there are
        // no requests it returns early with an empty profiles array, skipping users.get. Otherwise
        // it collects user_id from every request item for users.get.
        param("code", "var response = {};" +
                "response.requests = API.friends.getRequests({\"fields\": Args.fields, " +
                "\"count\": Args.count, " +
                "\"offset\": Args.offset, " +
                "\"need_messages\": 1, " +
                "\"sort\": 2, " +
                "\"out\": Args.out});" +
                "response.profiles = [];" +
                "if (response.requests.items.length == 0) return response;" +
                "response.profiles = API.users.get({\"user_ids\": response.requests.items@.user_id, " +
                "\"fields\": Args.fields});" +
                "return response;");
        param("count", count);
        param("offset", offset);
        // The boolean picks between incoming and outgoing requests through Args.out.
        param("out", out);
        param("fields", "online,photo_50,photo_100,photo_200");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseRequests(response);
    }

    public List<UserProfile> parseRequests(Object response) throws JSONException {
        JSONObject json = (JSONObject) response;
        List<UserProfile> users = new PagedList<>(json.getJSONArray("profiles"), UserProfile.class);
        final JSONArray requests = json.getJSONObject("requests").getJSONArray("items");
        // Scans all requests for each profile, so cost grows with profiles times requests. A
        // profile with no matching request keeps its existing updatedAt, and a request without a
        // timestamp sets 0 through optInt.
        for (final UserProfile user : users) {
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getInt("user_id") == user.id) {
                    user.updatedAt = request.optInt("timestamp");
                    break;
                }
            }
        }
        return users;
    }
}
