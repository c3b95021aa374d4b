package unnamed;

import java.util.List;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetMutualFriends extends ApiRequest {
    @Override
    public Object parseResponse(Object response) {
        return parseUsers(response);
    }

    public GetMutualFriends(int id, int offset, int count) {
        super("execute");
        // Ints are spliced straight into the code; e.g. id 5, count 20, offset 0 gives
        // "target_uid": 5, "count": 20, "offset": 0. No mutual friends give an empty list (users.get
        // without ids would answer the caller).
        param("code", "var ids = API.friends.getMutual({" +
                "\"target_uid\": " + id + ", " +
                "\"count\": " + count + ", " +
                "\"offset\": " + offset + "}); if (ids.length == 0) return []; return " +
                "API.users.get({\"fields\": \"photo_100,online,verified,online_app," +
                "online_mobile,last_seen,sex\", " +
                "\"user_ids\": ids});");
    }

    public List<UserProfile> parseUsers(Object response) {
        // users.get returns a bare array.
        return new PagedList<>((JSONArray) response, UserProfile.class);
    }
}
