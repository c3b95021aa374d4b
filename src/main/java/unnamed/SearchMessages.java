package unnamed;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;

public class SearchMessages extends SearchRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseSearchResult(resp);
    }

    /**
     * query, offset and count are handed to SearchRequest; extended is always on.
     */
    public SearchMessages(String query, int count, int offset) {
        super("messages.search", query, count, offset);
        param("extended", true);
    }

    /**
     * Same result shape and reversal as GetHistory, but no part range is set.
     */
    public GetHistory.HistoryResult parseSearchResult(Object response) throws JSONException {
        JSONObject r = (JSONObject) response;
        GetHistory.HistoryResult res = new GetHistory.HistoryResult();
        JSONArray a = r.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            res.messages.add(new Message2(a.getJSONObject(i)));
        }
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
            JSONArray groups= r.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                res.groups.add(new UserProfile(groups.getJSONObject(i)));
            }
        }
        // Each message takes the markers of its own peer's conversation. Without one, unread is not
        // set.
        for (Conversation c : res.conversations) {
            for (Message2 m : res.messages) {
                // a message is unread if it is newer than the read marker of its direction
                if (m.peerId == c.peerId)
                    m.unread = (!m.out || m.id > c.outReadId) && (m.out || m.id > c.inReadId);
            }
        }
        return res;
    }
}
