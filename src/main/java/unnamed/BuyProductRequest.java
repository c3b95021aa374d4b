/*
 * Builds a sticker-buying API call with a per-product guid and turns the JSON reply into a
 * StickerProduct.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class BuyProductRequest extends ApiRequest {
    public BuyProductRequest(int productId) {
        super("store.buyProduct");
        param("no_inapp", true);
        param("force_inapp", false);
        param("product_id", productId);
        param("type", "stickers");
        String g = AccountManager.getCurrentAccount().guidSeed;
        // A null or shorter seed is replaced by a fixed four-char string, so charAt(3) below
        // cannot fail.
        if (g == null || g.length() < 4) {
            g = "0000";
        }
        // Packs the first four chars into one int, 8 bits apart, then XORs it with productId; e.g.
        // a seed starting "ABCD" gives 0x44434241 before the XOR.
        param("guid", (g.charAt(0) | (g.charAt(1) << 8) | (g.charAt(2) << 16) | (g.charAt(3) << 24)) ^ productId);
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
