/*
 * Builds a notifications.get call and parses its reply into a Result. The constructor sets the
 * cursor, a fixed page size of 30 and the profile fields to return; withQuery can add a filter
 * before the call runs. parseResponse turns each item into a FeedItem and collects the profiles,
 * groups and apps lists. It also keeps next_from so the caller can pass it to a new FeedRequest
 * for the following page.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * One page of the notifications feed (notifications.get), read from the nextFrom cursor; null
 * asks for the first page.
 */
public class FeedRequest extends ApiRequest<FeedRequest.Result> {
    public FeedRequest(String nextFrom) {
        super("notifications.get");
        // Without a cursor no start_from is sent, which requests the first page.
        if (nextFrom != null)
            param("start_from", nextFrom);
        param("count", 30);
        param("fields", "photo_50,photo_100,photo_200,verified");
    }

    /**
     * Narrows the feed to the sub-list a row's action names.
     */
    public FeedRequest withQuery(String query) {
        // Adds the query parameter to this same request and returns it, so it chains onto the
        // constructor.
        param("query", query);
        return this;
    }

    @Override
    public Result parseResponse(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        Result result = new Result();
        // "items" is required: getJSONArray throws JSONException if it is missing, while the three
        // lists below are skipped when absent.
        JSONArray array = o.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
            result.items.add(new FeedItem(array.getJSONObject(i)));
        array = o.optJSONArray("profiles");
        for (int i = 0; array != null && i < array.length(); i++)
            result.profiles.add(new UserOrGroup(array.getJSONObject(i)));
        array = o.optJSONArray("groups");
        for (int i = 0; array != null && i < array.length(); i++)
            result.groups.add(new UserOrGroup(array.getJSONObject(i)));
        array = o.optJSONArray("apps");
        for (int i = 0; array != null && i < array.length(); i++)
            result.apps.add(new VkApp(array.getJSONObject(i)));
        // nextFrom is null when the reply carries no next_from.
        result.nextFrom = o.optString("next_from", null);
        return result;
    }

    public static class Result {
        public List<FeedItem> items = new ArrayList<>();
        public List<UserOrGroup> profiles = new ArrayList<>();
        public List<UserOrGroup> groups = new ArrayList<>();
        public List<VkApp> apps = new ArrayList<>();
        public String nextFrom;
    }
}
