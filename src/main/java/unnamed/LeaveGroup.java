/*
 * Sends groups.leave for one group id; no response body is parsed.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class LeaveGroup extends ApiRequest<Void> {
    public LeaveGroup(int groupId) {
        super("groups.leave");
        param("group_id", groupId);
    }
}
