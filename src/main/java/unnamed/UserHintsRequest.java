/*
 * Searches user hints through users.getHints with the shared search parameters and has ItemList
 * parse the reply object into SearchHints.Item entries.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHintsRequest extends SearchRequest {
    public UserHintsRequest(String query, int count, int offset) {
        super("users.getHints", query, count, offset);
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseHints(r);
    }

    public ItemList<SearchHints.Item> parseHints(Object r) throws JSONException {
        return new ItemList<>((JSONObject) r, SearchHints.Item.class);
    }
}
