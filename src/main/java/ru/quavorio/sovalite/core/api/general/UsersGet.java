/*
 * Builds a "users.get" request and turns its response into a list of UserProfile objects. Either
 * constructor that takes ids sets "user_ids" and a comma-joined "fields" list, and nameCase can
 * then add "name_case" to the same request.
 */
package ru.quavorio.sovalite.core.api.general;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class UsersGet extends ApiRequest<List<UserProfile>> {

    public UsersGet() {
        super("users.get");
    }

    /**
     * Sends a single id. Each field name is joined with commas, so passing "photo_200" and
     * "verified" gives "photo_200,verified".
     */
    public UsersGet(int userId, String... fields) {
        this();
        param("user_ids", userId);
        param("fields", TextUtils.join(",", fields));
    }

    /**
     * Returns this so it can be chained after a constructor.
     */
    public UsersGet nameCase(String nameCase) {
        param("name_case", nameCase);
        return this;
    }

    /**
     * Sends several ids as one comma-separated string with no spaces or brackets.
     */
    public UsersGet(int[] userIds, String[] fields) {
        this();
        // "[1, 2, 3]" -> "1,2,3"
        param("user_ids", Arrays.toString(userIds).replace("[", "").replace("]", "").replace(" ", ""));
        param("fields", TextUtils.join(",", fields));
    }

    @Override
    public List<UserProfile> parseResponse(Object response) throws JSONException {
        List<UserProfile> result = new ArrayList<>();
        // The response must be a JSON array, or the cast throws ClassCastException. Each element
        // becomes one profile in the same order, and an empty array gives an empty list.
        JSONArray arr = (JSONArray) response;
        for (int i = 0; i < arr.length(); i++) {
            result.add(new UserProfile(arr.getJSONObject(i)));
        }
        return result;
    }
}
