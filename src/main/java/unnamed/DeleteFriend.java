/*
 * Builds a friends.delete call for one user id and keeps the reply as a raw JSON object.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeleteFriend extends ApiRequest<JSONObject> {
    public DeleteFriend(int id) {
        super("friends.delete");
        param("user_id", id);
    }
}
