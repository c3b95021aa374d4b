package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.saveOwnerPhoto: makes the uploaded photo the owner's main photo. The answer names only
 * its addresses, so the photo is built from the largest one.
 */
public class SaveOwnerPhotoRequest extends ApiRequest<Photo> {
    public SaveOwnerPhotoRequest(String server, String photo, String hash) {
        super("photos.saveOwnerPhoto");
        param("server", server);
        param("photo", photo);
        param("hash", hash);
    }

    @Override
    public Photo parseResponse(Object response) throws JSONException {
        JSONObject r = (JSONObject) response;
        return new Photo(r.has("photo_src_big") ? r.getString("photo_src_big") : r.getString("photo_src"), 0, 0);
    }
}
