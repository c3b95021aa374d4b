package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Removes the user from the blacklist.
 */
public class UnblockUserRequest extends ApiRequest<Void> {
    public UnblockUserRequest(int userId) {
        super("account.unban");
        param("owner_id", userId);
    }
}
