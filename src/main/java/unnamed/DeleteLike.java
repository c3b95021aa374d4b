/*
 * Builds a likes.delete request for one item, reusing AddLike.LikeType, and parses the likes field
 * of the response.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DeleteLike extends ApiRequest {

    public DeleteLike(AddLike.LikeType type, int ownerId, int itemId) {
        super("likes.delete");
        // Lowercased like in AddLike, so VIDEO_COMMENT is sent as "video_comment".
        param("type", type.toString().toLowerCase());
        param("owner_id", ownerId);
        param("item_id", itemId);
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseLikeCount(response);
    }

    public Integer parseLikeCount(Object response) throws JSONException {
        // A non-object response throws ClassCastException, and a missing likes field throws
        // JSONException.
        return ((JSONObject) response).getInt("likes");
    }
}
