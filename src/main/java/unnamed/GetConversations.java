/*
 * Requests a page of the user's (or a group's) conversation list and builds a ConversationsResult
 * from the reply. The constructor sets paging, the "all" filter and the profile fields, and
 * setUnreadOnly may switch the filter before sending. parseConversations first builds every
 * Conversation from "items", then collects the profiles and groups and copies name, photo and
 * online data onto the matching conversations.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetConversations extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseConversations(resp);
    }

    public GetConversations(int offset, int count, int groupId) {
        super("messages.getConversations");
        param("offset", offset);
        param("count", count);
        // extended=1 together with fields asks for profiles and groups alongside the items;
        // parseConversations needs them to fill in titles and photos.
        param("extended", 1);
        param("filter", "all");
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call,last_seen,first_name_acc,last_name_acc");
        // Same rule as in the other requests: groupId 0 leaves group_id out.
        if (groupId != 0)
            param("group_id", groupId);
    }

    /**
     * Passing false does nothing, so the "all" filter set in the constructor stays in place.
     */
    public GetConversations setUnreadOnly(boolean flag) {
        if (flag)
            param("filter", "unread");
        return this;
    }

    /**
     * Conversations must all be built before profiles and groups are read, because both fill-in
     * loops walk the finished list.
     */
    public ConversationsResult parseConversations(Object resp) throws JSONException {
        ConversationsResult res = new ConversationsResult();
        List<Conversation> conversations = new ArrayList<>();
        JSONObject r = (JSONObject) resp;
        JSONArray a = r.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            conversations.add(new Conversation(a.getJSONObject(i)));
        }
        if (r.has("profiles")) {
            JSONArray profiles = r.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                res.profiles.add(new UserProfile(profiles.getJSONObject(i)));
            }
            // fill titles of non-chat conversations from profiles
            for (Conversation c : conversations) {
                // Peer ids above 2000000000 are skipped here, so a peer such as 2000000005 gets no
                // title from profiles.
                if (c.peerId > 2000000000)
                    continue;
                // A linear search over the profiles; the first profile whose id equals the peer id
                // wins, and the break stops further matches.
                for (UserProfile p : res.profiles) {
                    if (p.id == c.peerId) {
                        c.title = p.firstName + " " + p.lastName;
                        c.photo200 = p.photo200;
                        c.peerOnlineType = p.onlineType;
                        break;
                    }
                }
            }
        }
        if (r.has("groups")) {
            JSONArray groups = r.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                res.groups.add(new UserProfile(groups.getJSONObject(i)));
            }
            // fill titles of group conversations from groups
            for (Conversation c : conversations) {
                // Only negative peer ids are matched against groups.
                if (c.peerId >= 0)
                    continue;
                for (UserProfile p : res.groups) {
                    // Group ids are stored positive, so peer -15 matches the group with id 15.
                    if (p.id == -c.peerId) {
                        c.title = p.name;
                        c.photo200 = p.photo200;
                        // Groups fill peerOnlineStatus, while the profile loop above fills
                        // peerOnlineType.
                        c.peerOnlineStatus = p.onlineStatus;
                        break;
                    }
                }
            }
        }
        res.conversations = conversations;
        return res;
    }

    /**
     * profiles and groups start as empty lists, so they stay empty when the reply has no such
     * keys; conversations is set only at the end of parsing.
     */
    public static class ConversationsResult {
        public List<Conversation> conversations;
        public List<UserProfile> profiles = new ArrayList<>(), groups = new ArrayList<>();
    }
}
