/*
 * A wall.delete request for one post, identified by its owner and post ids.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeletePost extends ApiRequest<Void> {

    public DeletePost(int ownerId, int postId) {
        super("wall.delete");
        param("owner_id", ownerId);
        param("post_id", postId);
    }
}
