/*
 * Builds a fave.addPost call that bookmarks the post with the given owner id and post id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddPost extends ApiRequest<Void> {

    public AddPost(int ownerId, int postId) {
        super("fave.addPost");
        param("owner_id", ownerId);
        param("id", postId);
    }
}
