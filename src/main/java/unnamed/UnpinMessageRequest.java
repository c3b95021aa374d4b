/*
 * Builds a messages.unpin call from two ints, adding group_id only when chatId is non-zero, and
 * reports true from isPendingAvailable.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class UnpinMessageRequest extends ApiRequest<Void> {
    public UnpinMessageRequest(int chatId, int messageId) {
        super("messages.unpin");
        param("peer_id", messageId);
        if (chatId != 0) {
            param("group_id", chatId);
        }
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
