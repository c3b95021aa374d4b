/*
 * Builds a wall post from text and attachment keys, with chainable setters that add flags, a link,
 * a community owner or an edited post id. The API method is kept in a field: setEditId switches it
 * to wall.edit, and getMethod answers the field rather than what the constructor passed up. The
 * reply is read as the new or edited post's id.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Publishes a wall post, or edits one when setEditId is given. Gives the post's id.
 */
public class WallPostRequest extends ApiRequest<Integer> {
    /**
     * Starts as wall.post, so a request without setEditId publishes.
     */
    private String method = "wall.post";

    public WallPostRequest(String text, List<Attachment> attachments) {
        super("wall.post");
        param("message", text);
        // Keys are joined with commas; with no attachments the parameter stays unset, which is the
        // null case that setAttachedUrl checks for.
        StringBuilder keys = new StringBuilder();
        for (Attachment attachment : attachments) {
            if (keys.length() > 0)
                keys.append(',');
            keys.append(attachment.getKey());
        }
        if (keys.length() > 0)
            param("attachments", keys.toString());
    }

    public WallPostRequest setFriendsOnly() {
        param("friends_only", true);
        return this;
    }

    public WallPostRequest setSigned() {
        param("signed", true);
        return this;
    }

    /**
     * The link goes after the other attachments.
     */
    public WallPostRequest setAttachedUrl(String url) {
        String keys = getParams().get("attachments");
        // With keys "a,b" and link u this stores "a,b,u"; with none stored it stores u alone.
        param("attachments", keys == null ? url : keys + "," + url);
        return this;
    }

    public WallPostRequest setPinned() {
        param("pinned", true);
        return this;
    }

    public WallPostRequest setAds() {
        param("mark_as_ads", true);
        return this;
    }

    public WallPostRequest setCloseComments() {
        param("close_comments", true);
        return this;
    }

    /**
     * Posts on the wall of the community with this (positive) id, in its name.
     */
    public WallPostRequest setGroupId(int groupId) {
        // Community ids are passed negated as the owner, so 42 becomes -42.
        param("owner_id", -groupId);
        param("from_group", true);
        return this;
    }

    public WallPostRequest setEditId(int editId) {
        method = "wall.edit";
        param("post_id", editId);
        return this;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Integer parseResponse(Object response) throws JSONException {
        // wall.post and wall.edit answer {"post_id": id}.
        if (response instanceof JSONObject)
            return ((JSONObject) response).getInt("post_id");
        // Any reply that is not a JSONObject is taken as a number, the id itself.
        return ((Number) response).intValue();
    }
}
