/*
 * Loads a page of messages marked important and returns them in the HistoryResult shape shared
 * with GetHistory. parseImportantMessages reads the message items, reverses them, and then reads
 * conversations, profiles and groups. It leaves unread and the partFrom and partTo range unset on
 * every message.
 */
package unnamed;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetImportantMessages extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseImportantMessages(resp);
    }

    /**
     * extended=1 and fields ask for conversations, profiles and groups alongside the messages.
     */
    public GetImportantMessages(int offset, int count) {
        super("messages.getImportantMessages");
        param("offset", offset);
        param("count", count);
        param("extended", 1);
        param("fields", "photo_50,photo_100,photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call,last_seen,first_name_acc,last_name_acc");
    }

    public GetHistory.HistoryResult parseImportantMessages(Object resp) throws JSONException {
        JSONObject r = (JSONObject) resp;
        GetHistory.HistoryResult res = new GetHistory.HistoryResult();
        // The items sit inside a "messages" object here, not at the top level as in GetHistory; a
        // missing "messages" key throws JSONException.
        JSONArray a = r.getJSONObject("messages").getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            res.messages.add(new Message2(a.getJSONObject(i)));
        }
        // Reversed the same way as in GetHistory, so the first item in the reply ends up last.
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
        return res;
    }
}
