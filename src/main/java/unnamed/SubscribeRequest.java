/*
 * Builds a "wall.subscribe" API request with no result value, sending the given owner id as
 * "owner_id".
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Follows the owner's new posts.
 */
public class SubscribeRequest extends ApiRequest<Void> {
    public SubscribeRequest(int ownerId) {
        super("wall.subscribe");
        param("owner_id", ownerId);
    }
}
