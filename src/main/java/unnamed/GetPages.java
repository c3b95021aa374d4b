/*
 * Requests one page of bookmarked pages of a given type. Each item's nested object, found under
 * nestedKey, becomes a UserProfile. The item-level description is copied onto it.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetPages extends ApiRequest {
    /**
     * Names the key inside each item that holds the page object; it is set in the constructor and
     * read for every item in parsePages.
     */
    private String nestedKey;

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parsePages(response);
    }

    public GetPages(String type, String nestedKey, int offset, int count) {
        super("fave.getPages");
        this.nestedKey = nestedKey;
        param("type", type);
        param("offset", offset);
        param("count", count);
        param("photo_sizes", 1);
        param("is_from_snackbar", 0);
        param("extended", 1);
        param("fields", "photo_50,photo_100,photo_200,verified,trending,friend_status");
    }

    public ArrayList<UserProfile> parsePages(Object response) throws JSONException {
        ArrayList<UserProfile> pages = new ArrayList<>();
        JSONObject json = (JSONObject) response;
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject pojo = null;
            if (item.has(nestedKey))
                pojo = item.getJSONObject(nestedKey);
            // Items without nestedKey are skipped rather than failing the parse, so the result can
            // be shorter than items.
            if (pojo == null) continue;
            UserProfile page = new UserProfile(pojo);
            // The description lives on the item, not on the nested object, and must be present,
            // since getString throws JSONException when it is missing.
            page.description = item.getString("description");
            pages.add(page);
        }
        return pages;
    }
}
