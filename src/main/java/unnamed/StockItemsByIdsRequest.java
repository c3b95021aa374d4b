/*
 * Fetches sticker store products by id, passing the ids through TextUtils2.join with a comma
 * separator, and has ItemList parse the reply object into StickerProduct entries.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class StockItemsByIdsRequest extends ApiRequest {
    public StockItemsByIdsRequest(Integer... productIds) {
        super("store.getStockItems");
        param("type", "stickers");
        param("product_ids", TextUtils2.join(productIds, ","));
    }

    @Override
    public Object parseResponse(Object i) throws JSONException {
        return parseStockItems(i);
    }

    public List<StickerProduct> parseStockItems(Object i) throws JSONException {
        return new ItemList<>((JSONObject) i, StickerProduct.class);
    }
}
