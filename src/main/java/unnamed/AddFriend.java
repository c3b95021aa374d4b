/*
 * Builds a friends.add call for a user id with the follow flag; the optional message is sent only
 * when it is non-null.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddFriend extends ApiRequest<Integer> {
    public AddFriend(int id, String text, boolean follow) {
        super("friends.add");
        param("user_id", id);
        param("follow", follow);
        if (text != null) param("text", text);
    }
}
