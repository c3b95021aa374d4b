/*
 * Fetches the sticker products of one named store section and has ItemList parse the reply object
 * into StickerProduct entries.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class StockItemsBySectionRequest extends ApiRequest {
    public StockItemsBySectionRequest(String section) {
        super("store.getStockItems");
        param("type", "stickers");
        param("section", section);
    }

    @Override
    public Object parseResponse(Object i) throws JSONException {
        return parseStockItems(i);
    }

    public List<StickerProduct> parseStockItems(Object i) throws JSONException {
        return new ItemList<>((JSONObject) i, StickerProduct.class);
    }
}
