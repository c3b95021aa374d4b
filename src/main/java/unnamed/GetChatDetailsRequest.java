/*
 * Requests a chat's details through the hashed al_im.php path and extracts the chat link and the
 * set of member ids that have access.
 */
package unnamed;

import android.util.SparseBooleanArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatDetailsRequest extends ImRequest {
    public GetChatDetailsRequest(int peerId) {
        super("a_get_chat_details", peerId);
        param("gid", 0);
    }

    @Override
    protected boolean needsHash() {
        return true;
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseChatDetails(response);
    }

    public ChatDetails parseChatDetails(Object response) throws JSONException {
        String r = (String) response;
        // The first four characters of the reply text are cut off before JSON parsing; the chat
        // object is the first element of the second entry in payload.
        JSONArray payload = new JSONObject(r.substring(4)).getJSONArray("payload").getJSONArray(1);
        JSONObject chat = payload.getJSONObject(0);
        ChatDetails details = new ChatDetails();
        details.link = chat.optString("link");
        JSONArray caccess = chat.optJSONArray("caccess");
        // Each id in caccess becomes a true entry, so get(id) gives true for members with access
        // and false otherwise; a missing caccess leaves the map empty.
        if (caccess != null)
            for (int i = 0; i < caccess.length(); i++)
                details.accessIds.put(caccess.getInt(i), true);
        return details;
    }

    public static class ChatDetails {
        public String link;
        public SparseBooleanArray accessIds = new SparseBooleanArray();
    }
}
