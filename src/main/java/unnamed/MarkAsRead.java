/*
 * Marks a conversation's messages as read, starting from a given message id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MarkAsRead extends ApiRequest<Void> {

    public MarkAsRead(int peerId, int startMessageId, int groupId) {
        super("messages.markAsRead");
        param("peer_id", peerId);
        param("start_message_id", startMessageId);
        // groupId 0 leaves group_id out.
        if (groupId != 0)
            param("group_id", groupId);
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
