package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.get. Without an album it lists the owner's profile photos, newest first; with one it
 * lists that album's photos. The result is a PagedList with the server's total, which the profile
 * callers read as a plain list.
 */
public class GetPhotosRequest extends ApiRequest {
    public GetPhotosRequest(int ownerId, int offset, int count) {
        super("photos.get");
        param("owner_id", ownerId);
        param("album_id", "profile");
        param("rev", 1);
        param("extended", 1);
        param("offset", offset);
        param("count", count);
    }

    public GetPhotosRequest(int ownerId, int albumId, int offset, int count) {
        super("photos.get");
        param("owner_id", ownerId);
        param("album_id", albumId);
        param("extended", 1);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return new PagedList<Photo>((JSONObject) r, Photo.class);
    }
}
