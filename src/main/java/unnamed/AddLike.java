/*
 * Builds a likes.add request for one item, given its LikeType, owner id and item id, and parses
 * the response into the integer in its likes field.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddLike extends ApiRequest {

    public AddLike(LikeType type, int ownerId, int itemId) {
        super("likes.add");
        // The enum name is lowercased, so PHOTO_COMMENT is sent as "photo_comment".
        param("type", type.toString().toLowerCase());
        param("owner_id", ownerId);
        param("item_id", itemId);
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseLikeCount(response);
    }

    public Integer parseLikeCount(Object response) throws JSONException {
        // A response that is not a JSONObject throws ClassCastException, and a missing or
        // non-numeric likes field throws JSONException.
        return ((JSONObject) response).getInt("likes");
    }

    public enum LikeType {
        POST, COMMENT, PHOTO, AUDIO, VIDEO, NOTE, MARKET, PHOTO_COMMENT, VIDEO_COMMENT, TOPIC_COMMENT, MARKET_COMMENT
    }
}
