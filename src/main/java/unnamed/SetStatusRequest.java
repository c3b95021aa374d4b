/*
 * Sets a status text through status.set, for a group when groupId is non-zero, with no parsed
 * result.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetStatusRequest extends ApiRequest<Void> {
    public SetStatusRequest(int groupId, String text) {
        super("status.set");
        if (groupId != 0)
            param("group_id", groupId);
        param("text", text);
    }
}
