/*
 * Builds a messages.deleteConversation request for a peer and group. The reply must be an object,
 * and getInt throws JSONException when last_deleted_id is missing.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeleteConversationRequest extends ApiRequest<Integer> {

    public DeleteConversationRequest(int peerId, int groupId) {
        super("messages.deleteConversation");
        param("peer_id", peerId);
        param("group_id", groupId);
    }

    @Override
    public Integer parseResponse(Object obj) throws JSONException {
        return ((JSONObject) obj).getInt("last_deleted_id");
    }
}
