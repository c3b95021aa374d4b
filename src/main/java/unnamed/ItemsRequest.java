/*
 * Builds a likes.getList request for one page of an item's like list, with extended profiles, and
 * parses the response into an ItemList of UserProfile.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class ItemsRequest extends ApiRequest {

    public ItemsRequest(int ownerId, int itemId, String type, int offset, int count) {
        super("likes.getList");
        param("owner_id", ownerId);
        param("item_id", itemId);
        // The type string is sent exactly as given, unlike AddLike, which lowercases a LikeType.
        param("type", type);
        param("extended", true);
        param("offset", offset);
        param("count", count);
        param("fields", "online,photo_200,photo_100,photo_50");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseUsers(response);
    }

    public ItemList<UserProfile> parseUsers(Object response) throws JSONException {
        // A response that is not a JSONObject throws ClassCastException.
        return new ItemList<>((JSONObject) response, UserProfile.class);
    }
}
