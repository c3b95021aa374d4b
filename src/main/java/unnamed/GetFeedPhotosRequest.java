/*
 * Asks newsfeed.get for photo and wall-photo entries. It flattens the photos of every entry into
 * one JSON array, which becomes a PagedList of Photo.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * newsfeed.get with the photo filters: the newest photos of the feed, as one list.
 */
public class GetFeedPhotosRequest extends ApiRequest<PagedList<Photo>> {
    public GetFeedPhotosRequest(int count) {
        super("newsfeed.get");
        param("filters", "photo,wall_photo");
        param("count", count);
    }

    @Override
    public PagedList<Photo> parseResponse(Object response) throws JSONException {
        JSONArray items = ((JSONObject) response).getJSONArray("items");
        JSONArray photos = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // Entries without a "photos" object or its "items" list add nothing. The others append
            // their photos in feed order, e.g. entries with 3 and 2 photos give 5.
            JSONObject group = items.getJSONObject(i).optJSONObject("photos");
            JSONArray list = group == null ? null : group.optJSONArray("items");
            for (int j = 0; list != null && j < list.length(); j++)
                photos.put(list.getJSONObject(j));
        }
        return new PagedList<>(photos, Photo.class);
    }
}
