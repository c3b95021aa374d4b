/*
 * Fetches an owner's profile and one page of their wall in one execute round trip. The constructor
 * sends a script and, as separate params, the values the script reads through Args. The script
 * chooses users.get or groups.getById by the sign of owner_id and returns both parts in one
 * object. parseResponse reads the owner into a UserProfile and the wall into posts plus their
 * author lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * One page of an owner's wall, together with the owner's full profile (counters, cover, status),
 * fetched in a single execute call.
 */
public class GetWallRequest extends ApiRequest<GetWallRequest.WallResult> {
    /**
     * Sent as the user_fields arg; the script uses it only when owner_id is positive.
     */
    private static final String USER_FIELDS = "photo_50,photo_100,photo_200,photo_400,status,screen_name,verified,"
            + "counters,crop_photo,friend_status,can_send_friend_request,blacklisted,blacklisted_by_me,last_seen,online,"
            + "online_app,online_mobile,sex,is_closed,can_access_closed,can_write_private_message,can_call,is_favorite,"
            + "is_subscribed,is_friend,has_photo,bdate,city,country,home_town,contacts,site,personal,relation,connections,"
            + "first_name_acc,first_name_dat,first_name_ins,last_name_ins";
    /**
     * Sent as group_fields and used only for negative owner ids.
     */
    private static final String GROUP_FIELDS = "photo_50,photo_100,photo_200,photo_400,status,screen_name,verified,"
            + "counters,crop_photo,description,members_count,is_member,is_admin,admin_level,is_closed,can_message,"
            + "is_favorite,is_subscribed,has_photo,links,contacts,site,app_buttons";

    public GetWallRequest(int ownerId, int offset, int count, String filter) {
        super("execute");
        // Every Args.x in the script names a param of this request, so renaming a param breaks the
        // script. A positive id such as 10 calls users.get for user 10. A negative one such as -10
        // calls groups.getById for group 10. [0] keeps the first element of the returned array.
        param("code", "var owner = Args.owner_id > 0 ? API.users.get({\"user_ids\": Args.owner_id, \"fields\": Args.user_fields})[0]"
                + " : API.groups.getById({\"group_id\": -Args.owner_id, \"fields\": Args.group_fields})[0];"
                + "var wall = API.wall.get({\"owner_id\": Args.owner_id, \"offset\": Args.offset, \"count\": Args.count,"
                + " \"filter\": Args.filter, \"extended\": 1, \"fields\": \"photo_50,photo_100,photo_200,verified\"});"
                + "return {\"owner\": owner, \"wall\": wall};");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
        param("filter", filter);
        param("user_fields", USER_FIELDS);
        param("group_fields", GROUP_FIELDS);
    }

    @Override
    public WallResult parseResponse(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        WallResult result = new WallResult();
        // owner and wall are required: getJSONObject throws JSONException if either is not an
        // object.
        result.owner = new UserProfile(o.getJSONObject("owner"));
        JSONObject wall = o.getJSONObject("wall");
        JSONArray items = wall.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            result.posts.add(new FeedPost(items.getJSONObject(i)));
        // profiles and groups are optional, while wall items are required.
        JSONArray profiles = wall.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            result.profiles.add(new UserOrGroup(profiles.getJSONObject(i)));
        JSONArray groups = wall.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++)
            result.groups.add(new UserOrGroup(groups.getJSONObject(i)));
        return result;
    }

    public static class WallResult {
        public UserProfile owner;
        public List<UserOrGroup> profiles = new ArrayList<>();
        public List<UserOrGroup> groups = new ArrayList<>();
        public List<FeedPost> posts = new ArrayList<>();
    }
}
