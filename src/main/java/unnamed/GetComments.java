/*
 * One request object serves three API methods. It uses wall comments by default, and setTopicId or
 * setAccessKey switch it to board or photo comments by rewriting its params. getMethod reports
 * whichever method is current, so a setter must be called before the request runs. parseResponse
 * merges users and communities into one profile list and parses the comments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * A page of comments of a wall post, or of a photo (setAccessKey) or a board topic (setTopicId).
 * Each top-level comment comes with up to 10 replies of its thread.
 */
public class GetComments extends ApiRequest<GetComments.Result> {
    /**
     * Overrides the name given to super through getMethod; the setters below replace it.
     */
    private String method = "wall.getComments";
    /**
     * ownerId and postId are kept because the setters move them into other param names.
     */
    private final int ownerId;
    private final int postId;

    public GetComments(int ownerId, int postId, int offset, int count) {
        super("wall.getComments");
        this.ownerId = ownerId;
        this.postId = postId;
        param("owner_id", ownerId);
        param("post_id", postId);
        param("offset", offset);
        param("count", count);
        // Likes and extended author data are requested for every comment.
        param("need_likes", true);
        param("extended", true);
        param("thread_items_count", 10);
        param("fields", "photo_100,first_name_dat,verified");
    }

    /**
     * The thread of one comment.
     */
    public GetComments(int ownerId, int postId, int commentId, int offset, int count) {
        // Reuses all params of the page constructor and adds comment_id to narrow the page to that
        // thread.
        this(ownerId, postId, offset, count);
        param("comment_id", commentId);
    }

    public GetComments setTopicId(int topicId) {
        method = "board.getComments";
        // Board comments take group_id and topic_id instead, so the wall params are removed;
        // ownerId is passed unchanged as group_id, e.g. 5 gives group_id 5.
        getParams().remove("owner_id");
        getParams().remove("post_id");
        param("group_id", ownerId);
        param("topic_id", topicId);
        return this;
    }

    public GetComments setAccessKey(String accessKey) {
        method = "photos.getComments";
        // Photo comments keep owner_id and send the same number as photo_id, e.g. postId 42 gives
        // photo_id 42.
        getParams().remove("post_id");
        param("photo_id", postId);
        // access_key is sent only when non-null.
        if (accessKey != null)
            param("access_key", accessKey);
        return this;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Result parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        Result result = new Result();
        // can_post may arrive as a boolean or as 0/1. A number is not a boolean, so optBoolean
        // falls back to the optInt test: 0 gives false, 1 gives true. A missing key defaults to 1
        // and so to true.
        result.canPost = o.optBoolean("can_post", o.optInt("can_post", 1) == 1);
        // Unlike can_post, a missing can_admin defaults to 0 and so to false.
        result.canAdmin = o.optBoolean("can_admin", o.optInt("can_admin") == 1);
        JSONArray profiles = o.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            result.profiles.add(new UserProfile(profiles.getJSONObject(i)));
        // Comments name communities by their negative id.
        JSONArray groups = o.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            UserProfile group = new UserProfile(groups.getJSONObject(i));
            // Forces the id negative whatever sign it arrived with: 123 and -123 both become -123.
            group.id = -Math.abs(group.id);
            result.profiles.add(group);
        }
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            result.comments.add(new Comment(items.getJSONObject(i)));
        return result;
    }

    public static class Result {
        public boolean canPost;
        public boolean canAdmin;
        public List<UserProfile> profiles = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
    }
}
