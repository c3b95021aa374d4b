/*
 * Builds a messages.delete request for the given message ids, joined by commas, such as 5,6,7.
 */
package unnamed;

import android.text.TextUtils;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeleteMessagesRequest extends ApiRequest<Void> {

    public DeleteMessagesRequest(boolean forAll, int groupId, Integer... messages) {
        super("messages.delete");
        param("delete_for_all", forAll);
        // A groupId of 0 leaves group_id out of the request entirely.
        if (groupId != 0) param("group_id", groupId);
        param("message_ids", TextUtils.join(",", messages));
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
