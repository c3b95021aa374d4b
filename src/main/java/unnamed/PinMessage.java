/*
 * Pins one message in a conversation, optionally on behalf of a group.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class PinMessage extends ApiRequest<Void> {

    public PinMessage(int groupId, int peerId, int messageId) {
        super("messages.pin");
        param("peer_id", peerId);
        param("message_id", messageId);
        if (groupId != 0)
            param("group_id", groupId);
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
