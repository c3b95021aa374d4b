/*
 * Builds a fave.removePost call that removes the bookmark for the given owner and post ids.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RemovePost extends ApiRequest<Void> {

    public RemovePost(int ownerId, int postId) {
        super("fave.removePost");
        param("owner_id", ownerId);
        param("id", postId);
    }
}
