/*
 * Joins a chat through an invite link and returns the id of the chat that was joined.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class JoinChatByInviteLink extends ApiRequest {

    @Override
    public Object parseResponse(Object response) {
        return parseChatId(response);
    }

    public JoinChatByInviteLink(String link) {
        super("messages.joinChatByInviteLink");
        param("link", link);
    }

    public Integer parseChatId(Object response) {
        JSONObject r = (JSONObject) response;
        // optInt gives 0 when chat_id is missing; the value is boxed into an Integer.
        return r.optInt("chat_id");
    }
}
