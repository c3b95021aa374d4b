/*
 * ArrayList that also carries a total count, such as an API response's count field next to the
 * items actually held. Items are built by reflection through the element class's public
 * constructor taking a JSONObject. Merging through addAll or the two-list constructor keeps the
 * larger total.
 */
package ru.quavorio.sovalite.utils.generic;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKArrayList<T> extends ArrayList<T> {
    private int totalCount;

    public VKArrayList() {
        super();
    }

    public VKArrayList(int length) {
        super(length);
    }

    public VKArrayList(VKArrayList<T> list1, VKArrayList<T> list2) {
        super(list1.size() + list2.size());
        addAll(list1);
        addAll(list2);
    }

    public VKArrayList(JSONArray array, Class<? extends T> cls) throws JSONException {
        super();
        totalCount = array.length();
        parse(array, cls);
    }

    /**
     * Expects {"count": N, "items": [...]}; count 120 with 20 items gives size 20 and
     * getTotalCount 120.
     */
    public VKArrayList(JSONObject response, Class<? extends T> cls) throws JSONException {
        super();
        totalCount = response.getInt("count");
        parse(response.getJSONArray("items"), cls);
    }

    /**
     * Any reflection failure, including an exception inside the element constructor, becomes a
     * RuntimeException; items added before it remain.
     */
    private void parse(JSONArray array, Class<? extends T> cls) throws JSONException {
        try {
            Constructor<? extends T> constructor = cls.getConstructor(JSONObject.class);
            for (int i = 0; i < array.length(); i++)
                add(constructor.newInstance(array.getJSONObject(i)));
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException("No JSONObject constructor");
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Only another VKArrayList can raise totalCount; plain collections add items without changing
     * it.
     */
    @Override
    public boolean addAll(@NonNull Collection<? extends T> c) {
        if (c instanceof VKArrayList) {
            VKArrayList<? extends T> list = (VKArrayList<? extends T>) c;
            if (list.getTotalCount() > totalCount) totalCount = list.getTotalCount();
        }
        return super.addAll(c);
    }
}
