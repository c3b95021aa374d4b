/*
 * Sends groups.join for one group id; no response body is parsed.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class JoinGroup extends ApiRequest<Void> {
    public JoinGroup(int groupId) {
        super("groups.join");
        param("group_id", groupId);
    }
}
