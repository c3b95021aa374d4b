/*
 * Builds a messages.getChatPreview request for a chat link and turns the JSON reply into a
 * ChatPreview. The request asks for a fixed list of profile fields. parseResponse hands the raw
 * reply to parsePreview. parsePreview casts it to a JSONObject and passes it to the private
 * ChatPreview constructor, so the reply must be a JSON object or the cast throws
 * ClassCastException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class ChatLinkRequest extends ApiRequest<ChatLinkRequest.ChatPreview> {

    public ChatLinkRequest(String link) {
        super("messages.getChatPreview");
        param("link", link);
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile," +
                "can_call,last_seen,first_name_acc,last_name_acc");
    }

    public ChatPreview parsePreview(Object r) {
        return new ChatPreview((JSONObject) r);
    }

    @Override
    public ChatPreview parseResponse(Object r) {
        return parsePreview(r);
    }

    public static class ChatPreview {
        public int adminId;
        public int membersCount;
        public List<Integer> members;
        public String title;
        public boolean joined;
        public int localId;
        public String photoUrl;
        public ItemList<UserProfile> profilesAndGroups;

        /**
         * The preview object and its members array are used without checks, so both must be in the
         * reply. photoUrl stays null when preview has no photo key. Missing scalar keys fall back
         * to the opt defaults of 0, false or an empty string.
         */
        private ChatPreview(JSONObject jsonObject) {
            JSONObject preview = jsonObject.optJSONObject("preview");
            adminId = preview.optInt("admin_id");
            membersCount = preview.optInt("members_count");
            JSONArray members = preview.optJSONArray("members");
            this.members = new ArrayList<>(members.length());
            for (int i = 0; i < members.length(); i++) {
                this.members.add(members.optInt(i));
            }
            title = preview.optString("title");
            joined = preview.optBoolean("joined");
            localId = preview.optInt("local_id");
            if (preview.has("photo"))
                photoUrl = preview.optJSONObject("photo").optString("photo_200");
            ItemList<UserProfile> profilesAndGroups;
            // A missing profiles or groups array becomes an empty ItemList, so the combined list
            // always exists even when the reply has neither.
            ItemList<UserProfile> profiles = jsonObject.has("profiles") ? new ItemList<>(jsonObject.optJSONArray("profiles"), UserProfile.class) : new ItemList<>();
            ItemList<UserProfile> groups = jsonObject.has("groups") ? new ItemList<>(jsonObject.optJSONArray("groups"), UserProfile.class) : new ItemList<>();
            profilesAndGroups = new ItemList<>(profiles, groups);
            this.profilesAndGroups = profilesAndGroups;
        }
    }
}
