package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * All photo albums of an owner, the system ones included, with their covers.
 */
public class GetPhotoAlbumsRequest extends ApiRequest<PagedList<Album>> {
    public GetPhotoAlbumsRequest(int ownerId) {
        super("photos.getAlbums");
        param("owner_id", ownerId);
        param("need_system", 1);
        param("need_covers", 1);
    }

    @Override
    public PagedList<Album> parseResponse(Object r) throws JSONException {
        return new PagedList<Album>((JSONObject) r, Album.class);
    }
}
