/*
 * Loads one page of a conversation's message history and returns it as a HistoryResult. The
 * constructor sets the paging and peer, and the two setters add a start message or switch rev
 * before the request is sent. parseHistory reads the messages, reverses them, reads conversations,
 * profiles and groups, then marks each message unread against the first conversation's read
 * markers and stamps the id range of the page on every message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetHistory extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseHistory(resp);
    }

    public GetHistory(int offset, int count, int peerId, int groupId) {
        super("messages.getHistory");
        param("offset", offset);
        param("count", count);
        param("peer_id", peerId);
        param("extended", 1);
        // rev starts at 0; setReverse replaces it with true afterwards.
        param("rev", 0);
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call,last_seen,first_name_acc,last_name_acc");
        if (groupId != 0)
            param("group_id", groupId);
    }

    /**
     * Both setters return this so they can be chained after the constructor.
     */
    public GetHistory setStartMessageId(int id) {
        param("start_message_id", id);
        return this;
    }

    public GetHistory setReverse() {
        param("rev", true);
        return this;
    }

    /**
     * Reversal must happen before the part range is taken, because partFrom and partTo are read
     * from the first and last list positions.
     */
    public HistoryResult parseHistory(Object resp) throws JSONException {
        JSONObject r = (JSONObject) resp;
        HistoryResult res = new HistoryResult();
        JSONArray a = r.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            res.messages.add(new Message2(a.getJSONObject(i)));
        }
        // reverse the order of the loaded messages
        Collections.reverse(res.messages);
        if (r.has("conversations")) {
            JSONArray conversations = r.getJSONArray("conversations");
            for (int i = 0; i < conversations.length(); i++) {
                res.conversations.add(new Conversation(conversations.getJSONObject(i)));
            }
        }
        if (r.has("profiles")) {
            JSONArray profiles = r.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                res.profiles.add(new UserProfile(profiles.getJSONObject(i)));
            }
        }
        if (r.has("groups")) {
            JSONArray groups = r.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                res.groups.add(new UserProfile(groups.getJSONObject(i)));
            }
        }
        // Only the first conversation's read markers are used, and unread stays untouched when the
        // reply has no conversations.
        if (!res.conversations.isEmpty()) {
            Conversation c = res.conversations.get(0);
            // Outgoing messages compare their id with outReadId, incoming ones with inReadId: an
            // outgoing id 50 with outReadId 48 is unread, an incoming id 40 with inReadId 45 is
            // read.
            for (Message2 m : res.messages) {
                // a message is unread if it is newer than the read marker of its direction
                m.unread = (!m.out || m.id > c.outReadId) && (m.out || m.id > c.inReadId);
            }
        }
        // store the id range of the loaded part in every message
        if (!res.messages.isEmpty()) {
            // After the reversal the list 28, 29, 30 gives partFrom 28 and partTo 30 on every
            // message.
            int partFrom = res.messages.get(0).id;
            int partTo = res.messages.get(res.messages.size() - 1).id;
            for (Message2 m : res.messages) {
                m.partFrom = partFrom;
                m.partTo = partTo;
            }
        }
        return res;
    }

    /**
     * Every list starts empty, so missing keys leave empty lists; GetImportantMessages and
     * SearchMessages reuse this type.
     */
    public static class HistoryResult {
        public List<Message2> messages = new ArrayList<>();
        public PagedList<UserProfile> profiles = new PagedList<>(), groups = new PagedList<>();
        public List<Conversation> conversations = new ArrayList<>();
    }
}
