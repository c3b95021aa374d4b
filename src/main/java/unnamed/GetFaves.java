/*
 * Requests bookmarked items of one type through execute.getFave and turns the reply into a
 * newsfeed Result. Posts are unwrapped from the key named by itemType, ad posts are dropped, and
 * profiles and groups are collected alongside. The next_from cursor is kept for paging.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFaves extends NewsfeedRequest {
    /**
     * Used both as the item_type parameter and as the key of the nested object read from each item
     * in parseFeed.
     */
    private String itemType;

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseFeed(response);
    }

    public GetFaves(String itemType) {
        setMethod("execute.getFave");
        this.itemType = itemType;
        param("item_type", itemType);
        param("func_v", 1);
        param("photo_sizes", 1);
        param("is_from_snackbar", 0);
        param("extended", 1);
        param("fields", "photo_50,photo_100,photo_200,verified,trending,friend_status");
    }

    @Override
    public Result parseFeed(Object response) throws JSONException {
        Result result = new Result();
        JSONObject json = (JSONObject) response;
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject pojo = items.getJSONObject(i);
            // Every non-ad item must hold an object under itemType, or getJSONObject throws
            // JSONException and the whole parse fails.
            if (!AttachmentsLayout.isAdPost(pojo))
                result.items.add(new FeedPost(pojo.getJSONObject(itemType)));
        }
        JSONArray profiles = json.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++)
            result.profiles.add(new ru.quavorio.sovalite.core.api.UserProfile(profiles.getJSONObject(i)));
        JSONArray groups = json.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++)
            result.groups.add(new ru.quavorio.sovalite.core.api.UserProfile(groups.getJSONObject(i)));
        // Holds null when the reply has no next_from.
        result.nextFrom = json.optString("next_from", null);
        return result;
    }
}
