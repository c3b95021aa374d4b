/*
 * Requests one page of a user's received gifts by offset and count. PagedList builds an Item from
 * each entry of the reply object.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * gifts.get: one page of the gifts a user received, newest first.
 */
public class GetGiftsRequest extends ApiRequest<PagedList<GetGiftsRequest.Item>> {
    public GetGiftsRequest(int userId, int offset, int count) {
        super("gifts.get");
        param("user_id", userId);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public PagedList<Item> parseResponse(Object response) throws JSONException {
        return new PagedList<>((JSONObject) response, Item.class);
    }

    public static class Item {
        public int fromId;
        public String message;
        public Gift gift;

        public Item(JSONObject o) {
            // from_id is 0 when absent.
            fromId = o.optInt("from_id");
            message = o.optString("message");
            // The gift is parsed with the fixed type "gift" from the nested "gift" object.
            gift = new Gift("gift", o.optJSONObject("gift"));
        }
    }
}
