/*
 * Requests the invite link of a conversation, optionally creating a new one, and returns it as a
 * string.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetInviteLink extends ApiRequest {

    @Override
    public Object parseResponse(Object response) {
        return parseInviteLink(response);
    }

    public GetInviteLink(int peerId, boolean reset) {
        super("messages.getInviteLink");
        param("peer_id", peerId);
        // reset is passed through unchanged as a boolean.
        param("reset", reset);
    }

    public String parseInviteLink(Object response) {
        JSONObject r = (JSONObject) response;
        // optString does not throw when "link" is missing.
        return r.optString("link");
    }
}
