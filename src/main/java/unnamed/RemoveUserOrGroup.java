/*
 * Removes a bookmark for a user or group. Positive ids go to fave.removeUser as user_id; any other
 * id goes to fave.removeGroup as group_id with its absolute value.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RemoveUserOrGroup extends ApiRequest<Void> {

    public RemoveUserOrGroup(int id) {
        super(pickRemoveMethod(id));
        param(id > 0 ? "user_id" : "group_id", Math.abs(id));
    }

    private static String pickRemoveMethod(int id) {
        return id > 0 ? "fave.removeUser" : "fave.removeGroup";
    }
}
