package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.saveWallPhoto: saves a photo uploaded to the wall upload server, so it can be attached
 * to a post, a comment or a message.
 */
public class SaveProfilePhotoRequest extends ApiRequest<Photo> {
    public SaveProfilePhotoRequest(String server, String photo, String hash) {
        super("photos.saveWallPhoto");
        param("server", server);
        param("photo", photo);
        param("hash", hash);
    }

    @Override
    public Photo parseResponse(Object response) throws JSONException {
        return new Photo(((JSONArray) response).getJSONObject(0));
    }
}
