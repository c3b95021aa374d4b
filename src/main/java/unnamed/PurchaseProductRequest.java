/*
 * Sends a store.purchase call for a sticker product with google as merchant and parses the reply
 * into a StickerProduct. Its JSON constructor needs a "product" object and throws JSONException
 * without one.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class PurchaseProductRequest extends ApiRequest {
    public PurchaseProductRequest(int productId) {
        super("store.purchase");
        param("product_id", productId);
        param("no_inapp", true);
        param("type", "stickers");
        param("merchant", "google");
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseProduct(r);
    }

    public StickerProduct parseProduct(Object i) throws JSONException {
        JSONObject o = (JSONObject) i;
        return new StickerProduct(o);
    }
}
