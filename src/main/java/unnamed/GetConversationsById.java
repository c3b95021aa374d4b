/*
 * Loads specific conversations by peer id and returns them as a plain list with titles filled in.
 * The constructor joins the ids and sets the extended profile fields. parseConversationsById
 * builds every Conversation first, then uses the profiles and groups from the reply only to fill
 * title, description, photo and online data, and drops them afterwards.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetConversationsById extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseConversationsById(resp);
    }

    public GetConversationsById(int groupId, Integer... peerIds) {
        super("messages.getConversationsById");
        // The varargs peer ids are joined with commas by TextUtils2 into one parameter.
        param("peer_ids", TextUtils2.join(peerIds, ","));
        param("extended", 1);
        param("filter", "all");
        if (groupId != 0)
            param("group_id", groupId);
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call,last_seen,first_name_acc,last_name_acc");
    }

    /**
     * Returns only the conversations; profiles and groups are read into local lists and not
     * returned.
     */
    public List<Conversation> parseConversationsById(Object resp) throws JSONException {
        List<Conversation> conversations = new ArrayList<>();
        JSONObject r = (JSONObject) resp;
        JSONArray a = r.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            conversations.add(new Conversation(a.getJSONObject(i)));
        }
        if (r.has("profiles")) {
            JSONArray profiles = r.getJSONArray("profiles");
            // This list lives only inside this block and is discarded once the titles are filled.
            ArrayList<UserProfile> userProfiles = new ArrayList<>();
            for (int i = 0; i < profiles.length(); i++) {
                userProfiles.add(new UserProfile(profiles.getJSONObject(i)));
            }
            // fill titles of non-chat conversations from profiles
            for (Conversation c : conversations) {
                // Peer ids above 2000000000 are skipped, as in GetConversations.
                if (c.peerId > 2000000000)
                    continue;
                for (UserProfile p : userProfiles) {
                    if (p.id == c.peerId) {
                        c.title = p.firstName + " " + p.lastName;
                        // Unlike GetConversations, description is set too, from firstNameIns and
                        // lastNameIns joined by a space.
                        c.description = p.firstNameIns + " " + p.lastNameIns;
                        c.photo200 = p.photo200;
                        c.peerOnlineType = p.onlineType;
                        break;
                    }
                }
            }
        }
        if (r.has("groups")) {
            JSONArray groups = r.getJSONArray("groups");
            ArrayList<UserProfile> userProfiles = new ArrayList<>();
            for (int i = 0; i < groups.length(); i++) {
                userProfiles.add(new UserProfile(groups.getJSONObject(i)));
            }
            // fill titles of group conversations from groups
            for (Conversation c : conversations) {
                // Only negative peer ids go on to the group lookup; peer -15 matches the group
                // with id 15.
                if (c.peerId >= 0)
                    continue;
                for (UserProfile p : userProfiles) {
                    if (p.id == -c.peerId) {
                        // For groups, title and description both get the group name.
                        c.title = c.description = p.name;
                        c.photo200 = p.photo200;
                        c.peerOnlineStatus = p.onlineStatus;
                        break;
                    }
                }
            }
        }
        return conversations;
    }
}
