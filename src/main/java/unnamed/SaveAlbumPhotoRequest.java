/*
 * Sends photos.save with the upload server's answer and the target album, adding the optional
 * parameters only when they are set, and returns the saved photos as a list.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.save: saves photos uploaded to an album's upload server. A zero latitude and longitude
 * and an empty caption are left out.
 */
public class SaveAlbumPhotoRequest extends ApiRequest<List<Photo>> {
    public SaveAlbumPhotoRequest(int albumId, int groupId, String server, String photosList, String hash, int latitude, int longitude, String caption) {
        super("photos.save");
        param("album_id", albumId);
        // A groupId of 0 leaves group_id out of the request.
        if (groupId != 0)
            param("group_id", groupId);
        param("server", server);
        param("photos_list", photosList);
        param("hash", hash);
        // Both coordinates are sent when either is non-zero, so latitude 0 with longitude 37 still
        // sends both.
        if (latitude != 0 || longitude != 0) {
            param("latitude", latitude);
            param("longitude", longitude);
        }
        // caption must not be null, since isEmpty() is called on it directly.
        if (!caption.isEmpty())
            param("caption", caption);
    }

    @Override
    public List<Photo> parseResponse(Object response) throws JSONException {
        List<Photo> photos = new ArrayList<>();
        JSONArray array = (JSONArray) response;
        for (int i = 0; i < array.length(); i++)
            photos.add(new Photo(array.getJSONObject(i)));
        return photos;
    }
}
