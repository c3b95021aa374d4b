package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * Search hints as users.getHints answers them: each names a user or a community.
 */
public class SearchHints {
    public static class Item {
        public UserProfile profile;
        public String description;

        /**
         * A user comes under "profile", a community under "group".
         */
        public Item(JSONObject o) throws JSONException {
            JSONObject user = o.optJSONObject("profile");
            profile = new UserProfile(user != null ? user : o.getJSONObject("group"));
            description = o.optString("description");
        }
    }
}
