/*
 * Fetches the events and messages missed since a long-poll position (ts, pts) and collects them
 * into a LongPollHistoryResult. The constructor sets the position, limits and profile fields.
 * parseLongPollHistory must read conversations before messages, because each message's unread flag
 * comes from its conversation's read markers. Profiles and groups are read last to fill
 * conversation titles, and new_pts and more tell the caller where to continue.
 */
package unnamed;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetLongPollHistory extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseLongPollHistory(resp);
    }

    public GetLongPollHistory(long ts, long pts, int maxMsgId) {
        super("messages.getLongPollHistory");
        param("ts", ts);
        param("pts", pts);
        param("onlines", true);
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call,last_seen,first_name_acc,last_name_acc");
        // Both limits are fixed at 10000 per request; hasMore in the result reports whether more
        // remains.
        param("events_limit", 10000);
        param("msgs_limit", 10000);
        // maxMsgId 0 means no upper bound, so max_msg_id is left out.
        if (maxMsgId != 0)
            param("max_msg_id", maxMsgId);
        param("lp_version", 5);
    }

    public LongPollHistoryResult parseLongPollHistory(Object resp) throws JSONException {
        LongPollHistoryResult res = new LongPollHistoryResult();
        JSONObject r = (JSONObject) resp;
        if (r.has("history")) {
            JSONArray history = r.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                // Each history entry is kept as a raw JSONArray; it is not decoded here.
                res.history.add(history.getJSONArray(i));
            }
        }
        // Read before "messages" so the loop below can find each message's conversation.
        if (r.has("conversations")) {
            res.conversations = new PagedList<>(r.getJSONArray("conversations"), Conversation.class);
        }
        if (r.has("messages")) {
            JSONArray a = r.getJSONObject("messages").getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                Message2 m = new Message2(a.getJSONObject(i));
                m.unread = true; // unread unless its conversation's read marker says otherwise
                // Messages are keyed by id, so a repeated id replaces the earlier message.
                res.messages.put(m.id, m);
                for (Conversation c : res.conversations) {
                    if (m.peerId == c.peerId) {
                        // An outgoing message with id 100 and outReadId 100 is read, because the
                        // id must be strictly greater; with outReadId 99 it stays unread.
                        if ((m.out && m.id > c.outReadId) || (!m.out && m.id > c.inReadId))
                            m.unread = true;
                        else
                            m.unread = false;
                        // Only the first conversation with a matching peer id is checked.
                        break;
                    }
                }
            }
        }
        if (r.has("profiles")) {
            res.profiles = new PagedList<>(r.getJSONArray("profiles"), UserProfile.class);
            // fill titles of non-chat conversations from profiles
            for (Conversation c : res.conversations) {
                // As in GetConversations, peers above 2000000000 are not matched against profiles.
                if (c.peerId > 2000000000)
                    continue;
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
            res.groups = new PagedList<>(r.getJSONArray("groups"), UserProfile.class);
            // fill titles of group conversations from groups
            for (Conversation c : res.conversations) {
                if (c.peerId >= 0)
                    continue;
                for (UserProfile p : res.groups) {
                    // Group ids are positive, so peer -15 matches the group with id 15.
                    if (p.id == -c.peerId) {
                        c.title = p.name;
                        c.photo200 = p.photo200;
                        c.peerOnlineStatus = p.onlineStatus;
                        break;
                    }
                }
            }
        }
        // optInt gives 0 when new_pts is missing, and optBoolean gives false for a missing more.
        res.newPts = r.optInt("new_pts");
        res.hasMore = r.optBoolean("more");
        return res;
    }

    /**
     * Every list starts empty, so keys missing from the reply leave empty lists instead of null.
     */
    public static class LongPollHistoryResult {
        public SparseArray<Message2> messages = new SparseArray<>();
        public PagedList<JSONArray> history = new PagedList<>();
        public PagedList<UserProfile> profiles = new PagedList<>(), groups = new PagedList<>();
        public PagedList<Conversation> conversations = new PagedList<>();
        public int newPts;
        public boolean hasMore;
    }
}
