package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Adds the user to the blacklist.
 */
public class BlockUserRequest extends ApiRequest<Void> {
    public BlockUserRequest(int userId) {
        super("account.ban");
        param("owner_id", userId);
    }
}
