/*
 * Fetches stories and parses them into a list of StoryGroup plus one SparseArray of owner
 * profiles. Users sit at their own ids and groups at negated ids, so a story's ownerId can be
 * looked up directly. parseStories walks "items", "profiles" and "groups" in that order into a
 * single StoriesResult.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

// i use sparse arrays
public class GetStoriesRequest extends ApiRequest {
    public GetStoriesRequest(int ownerId) {
        super("stories.get");
        // An owner of 0 leaves owner_id out of the request.
        if (ownerId != 0) {
            param("owner_id", ownerId);
        }
        param("extended", true);
        param("fields", "photo_200,photo_100,photo_50,verified");
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseStories(r);
    }

    public StoriesResult parseStories(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        StoriesResult result = new StoriesResult();
        JSONArray items = o.optJSONArray("items");
        // Each element of "items" is itself an array and becomes one StoryGroup. All three arrays
        // must be present, because optJSONArray returns null for a missing key and calling
        // length() on null throws.
        for (int i = 0; i < items.length(); i++) {
            result.stories.add(new StoryGroup(items.optJSONArray(i)));
        }
        JSONArray profiles = o.optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            UserProfile p = new UserProfile(profiles.optJSONObject(i));
            result.profiles.put(p.id, p);
        }
        JSONArray groups = o.optJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            UserProfile g = new UserProfile(groups.optJSONObject(i));
            // Group ids are stored negated, e.g. group 42 goes under key -42, so it never collides
            // with user 42.
            result.profiles.put(-g.id, g);
        }
        return result;
    }

    public static class StoriesResult {
        public List<StoryGroup> stories = new ArrayList<>();
        public SparseArray<UserProfile> profiles = new SparseArray<>();
    }
}
