/*
 * Holds one page of parsed items plus the total count the server reported, building elements by
 * reflection from JSON. Each element class needs a public constructor taking a JSONObject;
 * parseItems calls it once per array entry. Merging through the two-list constructor or addAll
 * keeps the larger of the total counts.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedList<T> extends ArrayList<T> {
    private int totalCount;

    /**
     * totalCount starts at 0 and is raised by each addAll, so lists with totals 50 and 80 give 80.
     */
    public PagedList(PagedList<T> one, PagedList<T> two) {
        super(one.size() + two.size());
        addAll(one);
        addAll(two);
    }

    public PagedList(JSONArray response, Class<? extends T> klass) {
        // A bare array carries no server count, so its length is used.
        totalCount = response.length();
        parseItems(response, klass);
    }

    public PagedList(JSONObject response, Class<? extends T> klass) throws JSONException {
        totalCount = response.getInt("count");
        JSONArray items = response.getJSONArray("items");
        parseItems(items, klass);
    }

    public PagedList() {
    }

    private void parseItems(JSONArray items, Class<? extends T> klass) {
        try {
            Constructor<? extends T> constructor = klass.getConstructor(JSONObject.class);
            for (int i = 0; i < items.length(); i++) {
                // Entries that are not JSON objects are passed to the constructor as null.
                add(constructor.newInstance(items.optJSONObject(i)));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
            // Any reflective failure, including an exception thrown inside the element
            // constructor, ends as this RuntimeException.
            throw new RuntimeException("No JSONObject constructor");
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Only PagedList arguments can raise totalCount, and it never decreases.
        if (c instanceof PagedList && ((PagedList<? extends T>) c).getTotalCount() > totalCount)
            totalCount = ((PagedList<? extends T>) c).getTotalCount();
        return super.addAll(c);
    }
}
