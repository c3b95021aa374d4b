/*
 * Bookmarks a user or group. Positive ids go to fave.addUser as user_id; any other id goes to
 * fave.addGroup with its absolute value, so -42 sends group_id 42.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddUserOrGroup extends ApiRequest<Void> {

    public AddUserOrGroup(int id) {
        super(pickAddMethod(id));
        param(id > 0 ? "user_id" : "group_id", Math.abs(id));
    }

    private static String pickAddMethod(int id) {
        return id > 0 ? "fave.addUser" : "fave.addGroup";
    }
}
