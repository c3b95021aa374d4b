/*
 * Asks for a page of an owner's photos, and optionally their albums, in one "execute" call whose
 * script runs both methods on the server and returns them under "photos" and "albums". The
 * constructor sets the script and the values it reads as Args; parseResponse turns the returned
 * object into a PhotosAndAlbumsResult.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class PhotosAndAlbumsRequest extends ApiRequest<PhotosAndAlbumsRequest.PhotosAndAlbumsResult> {
    public PhotosAndAlbumsRequest(int ownerId, int count, int offset, boolean needAlbums) {
        super("execute");
        // The script fetches photos and, only if need_albums is set, up to 10 albums in the same
        // call.
        param("code", "var ph = API.photos.getAll({\"owner_id\": Args.owner_id, \"extended\": 1, \"offset\": Args.offset, \"count\": Args.count});var albums = null;if (Args.need_albums) albums = API.photos.getAlbums({\"owner_id\": Args.owner_id, \"count\": 10, \"need_system\": 1, \"need_covers\": 1});return {\"photos\": ph, \"albums\": albums};");
        param("owner_id", ownerId);
        param("count", count);
        param("offset", offset);
        param("need_albums", needAlbums);
    }

    @Override
    public PhotosAndAlbumsResult parseResponse(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        PhotosAndAlbumsResult result = new PhotosAndAlbumsResult();
        result.photos = new PagedList<>(o.getJSONObject("photos"), Photo.class);
        // albums is null in the answer when need_albums was false; the field then keeps its empty
        // PagedList, so callers never get null for albums.
        if (!o.isNull("albums"))
            result.albums = new PagedList<>(o.getJSONObject("albums"), Album.class);
        return result;
    }

    public static class PhotosAndAlbumsResult {
        public PagedList<Photo> photos = new PagedList<>();
        public PagedList<Album> albums = new PagedList<>();
    }
}
