/*
 * Builds a comment-deletion request. The constructor sets the wall parameters, and setTopicId or
 * setAccessKey, called before sending, changes the method getMethod reports and adjusts the
 * parameters. The response is read as a number.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Deletes a comment of a wall post, or of a photo (setAccessKey) or a board topic (setTopicId).
 */
public class DeleteComment extends ApiRequest<Integer> {
    private String method = "wall.deleteComment";
    private final int ownerId;

    public DeleteComment(int ownerId, int commentId) {
        super("wall.deleteComment");
        this.ownerId = ownerId;
        param("owner_id", ownerId);
        param("comment_id", commentId);
    }

    public DeleteComment setTopicId(int topicId) {
        method = "board.deleteComment";
        getParams().remove("owner_id");
        // The owner id doubles as group_id for board topics.
        param("group_id", ownerId);
        param("topic_id", topicId);
        return this;
    }

    public DeleteComment setAccessKey(String accessKey) {
        method = "photos.deleteComment";
        // owner_id and comment_id stay; only the access key is added, and only when given.
        if (accessKey != null)
            param("access_key", accessKey);
        return this;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Integer parseResponse(Object response) {
        return ((Number) response).intValue();
    }
}
