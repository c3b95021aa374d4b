/*
 * Loads everything a sticker screen needs in one execute call: recent stickers, stock sticker
 * products, the product order and the keyword dictionary. parseScreen turns each part into a list,
 * then re-sorts the products to follow the order list when one came back. Keywords are decoded
 * from HTML into plain words, each entry with its sticker list.
 */
package unnamed;

import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class StickersScreenRequest extends ApiRequest {
    public StickersScreenRequest(StickerFilter filter) {
        super("execute");
        // The server-side script reads Args.filters, which is the "filters" parameter set next,
        // and returns one object with the keys recent, stickers, order and dictionary that
        // parseScreen reads.
        param("code", "return {\"recent\": API.messages.getRecentStickers(), \"stickers\": API.store.getStockItems({\"type\": \"stickers\", \"filters\": Args.filters}), \"order\": API.store.getProducts({\"filters\": Args.filters, \"type\": \"stickers\"}), \"dictionary\": API.store.getStickersKeywords()};");
        // ALL expands to all five filter names; any other value sends its enum name in lower case,
        // e.g. ACTIVE becomes "active".
        param("filters", filter == StickerFilter.ALL ? "purchased,active,promoted,free,new" : filter.toString().toLowerCase());
    }

    @Override
    public Object parseResponse(Object i) throws JSONException {
        return parseScreen(i);
    }

    /**
     * Compares by position in the order list; an id missing from it gets -1 from indexOf and so
     * sorts ahead of every listed one.
     */
    private static int compareByOrder(List<Integer> l, StickerProduct a, StickerProduct b) {
        return l.indexOf(a.id) - l.indexOf(b.id);
    }

    public StickersScreenResult parseScreen(Object i) throws JSONException {
        JSONObject o = (JSONObject) i;
        StickersScreenResult result = new StickersScreenResult();
        // getJSONObject throws JSONException when "recent", "stickers" or later "dictionary" is
        // missing, which fails the whole parse.
        result.recent = new ItemList<>(o.getJSONObject("recent"), Sticker.class);
        result.stickers = new ItemList<>(o.getJSONObject("stickers"), StickerProduct.class);
        JSONObject orderObj = o.optJSONObject("order");
        if (orderObj != null) {
            JSONArray ord = orderObj.optJSONArray("items");
            List<Integer> order = new ArrayList<>();
            for (int i1 = 0; i1 < ord.length(); i1++) {
                order.add(ord.getJSONObject(i1).getInt("id"));
            }
            // E.g. order [7, 3] puts product 7 before 3, and an unlisted product 9 ahead of both;
            // Collections.sort is stable, so unlisted products keep their relative order. Without
            // "order" the server order stays.
            Collections.sort(result.stickers, (a, b) -> compareByOrder(order, a, b));
        }
        result.dictionary = new ItemList<>(o.getJSONObject("dictionary").getJSONArray("dictionary"), StickerKeywords.class);
        return result;
    }

    public enum StickerFilter {
        PURCHASED, ACTIVE, PROMOTED, FREE, NEW, ALL
    }

    public static class StickersScreenResult {
        public List<Sticker> recent = new ArrayList<>();
        public List<StickerProduct> stickers = new ArrayList<>();
        public List<StickerKeywords> dictionary = new ArrayList<>();
    }

    /**
     * One dictionary entry: a set of keywords together with the stickers listed under
     * "user_stickers".
     */
    public static class StickerKeywords {
        public List<String> words = new ArrayList<>();
        public List<Sticker> userStickers;

        /**
         * The words arrive as HTML-escaped text and are decoded to plain strings, so entities such
         * as &amp; become "&".
         */
        public StickerKeywords(JSONObject o) throws JSONException {
            JSONArray arr = o.getJSONArray("words");
            for (int i = 0; i < arr.length(); i++) {
                //noinspection deprecation
                words.add(Html.fromHtml(arr.getString(i)).toString());
            }
            userStickers = new ItemList<>(o.getJSONArray("user_stickers"), Sticker.class);
        }
    }
}
