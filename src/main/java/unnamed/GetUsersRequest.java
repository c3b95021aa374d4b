/*
 * Wraps users.get with three ways to pass ids (one int, a preset string or an Integer array) plus
 * a varargs field list, and parses the reply array into a list of UserProfile. Each id-taking
 * constructor first calls this() to set the method name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetUsersRequest extends ApiRequest {

    public GetUsersRequest() {
        super("users.get");
    }

    public GetUsersRequest(int ids, String... fields) {
        this();
        // An id of 0 sends no user_ids at all.
        if (ids != 0) {
            param("user_ids", ids);
        }
        param("fields", TextUtils.join(",", fields));
    }

    public GetUsersRequest(String ids, String... fields) {
        this();
        param("user_ids", ids);
        param("fields", TextUtils.join(",", fields));
    }

    public GetUsersRequest(Integer[] ids, String... fields) {
        this();
        // The array is joined with commas, e.g. {1, 2, 3} becomes "1,2,3".
        param("user_ids", TextUtils.join(",", Arrays.asList(ids)));
        param("fields", TextUtils.join(",", fields));
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseUsers(response);
    }

    public List<UserProfile> parseUsers(Object response) throws JSONException {
        ArrayList<UserProfile> userProfiles = new ArrayList<>();
        JSONArray usersArray = (JSONArray) response;
        for (int idx = 0; idx < usersArray.length(); idx++) {
            // getJSONObject throws JSONException for any element that is not an object, so one bad
            // entry fails the whole parse.
            userProfiles.add(new UserProfile(usersArray.getJSONObject(idx)));
        }
        return userProfiles;
    }
}
