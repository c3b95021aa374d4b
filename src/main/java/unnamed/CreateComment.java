/*
 * Builds a comment-creation request. The private constructor sets the parameters shared by the
 * text and sticker variants. setTopicId or setAccessKey then switches the method name and rewrites
 * the ids the target needs. getMethod returns the field, so the name passed to super is replaced
 * by whatever a setter chose last. Setters must be called before the request is sent.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Posts a comment on a wall post, or on a photo (setAccessKey) or a board topic (setTopicId).
 * Gives the new comment's id.
 */
public class CreateComment extends ApiRequest<Integer> {
    private String method = "wall.createComment";
    private final int ownerId;
    private final int postId;

    public CreateComment(int ownerId, int postId, String text, List<Attachment> attachments, int replyTo, int guid) {
        this(ownerId, postId, replyTo, guid);
        param("message", text);
        // Joins attachment keys with commas, so keys a and b give "a,b". With no attachments the
        // parameter is left out.
        StringBuilder keys = new StringBuilder();
        for (Attachment attachment : attachments) {
            if (keys.length() > 0)
                keys.append(',');
            keys.append(attachment.getKey());
        }
        if (keys.length() > 0)
            param("attachments", keys.toString());
    }

    public CreateComment(int ownerId, int postId, int stickerId, int replyTo, int guid) {
        this(ownerId, postId, replyTo, guid);
        param("sticker_id", stickerId);
    }

    private CreateComment(int ownerId, int postId, int replyTo, int guid) {
        super("wall.createComment");
        this.ownerId = ownerId;
        this.postId = postId;
        param("owner_id", ownerId);
        param("post_id", postId);
        // 0 means the comment replies to nothing, so the parameter is omitted.
        if (replyTo != 0)
            param("reply_to_comment", replyTo);
        param("guid", guid);
    }

    public CreateComment setTopicId(int topicId) {
        method = "board.createComment";
        getParams().remove("owner_id");
        getParams().remove("post_id");
        // The owner id passed to the constructor is reused as group_id.
        param("group_id", ownerId);
        param("topic_id", topicId);
        return this;
    }

    public CreateComment setAccessKey(String accessKey) {
        method = "photos.createComment";
        getParams().remove("post_id");
        // The post id passed to the constructor is sent as photo_id, while owner_id stays.
        param("photo_id", postId);
        if (accessKey != null)
            param("access_key", accessKey);
        return this;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Integer parseResponse(Object response) throws JSONException {
        // wall.createComment answers {"comment_id": id}, the others the bare id.
        if (response instanceof JSONObject)
            return ((JSONObject) response).getInt("comment_id");
        // Any other response must be a number; anything else throws ClassCastException.
        return ((Number) response).intValue();
    }
}
