package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name most requests use for PagedList: the same list with its server-reported total.
 */
public class ItemList<T> extends PagedList<T> {

    public ItemList() {
    }

    public ItemList(JSONObject response, Class<? extends T> klass) throws JSONException {
        super(response, klass);
    }

    public ItemList(JSONArray response, Class<? extends T> klass) {
        super(response, klass);
    }

    public ItemList(PagedList<T> one, PagedList<T> two) {
        super(one, two);
    }

    public int getCount() {
        return getTotalCount();
    }
}
