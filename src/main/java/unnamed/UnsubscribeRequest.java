package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Stops following the owner's new posts.
 */
public class UnsubscribeRequest extends ApiRequest<Void> {
    public UnsubscribeRequest(int ownerId) {
        super("wall.unsubscribe");
        param("owner_id", ownerId);
    }
}
