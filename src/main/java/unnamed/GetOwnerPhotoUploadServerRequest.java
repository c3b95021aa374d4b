/*
 * Asks photos.getOwnerPhotoUploadServer for an upload address and returns upload_url.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.getOwnerPhotoUploadServer: the address a photo is uploaded to.
 */
public class GetOwnerPhotoUploadServerRequest extends ApiRequest<String> {
    public GetOwnerPhotoUploadServerRequest(int ownerId) {
        super("photos.getOwnerPhotoUploadServer");
        // An ownerId of 0 sends no owner_id.
        if (ownerId != 0)
            param("owner_id", ownerId);
    }

    @Override
    public String parseResponse(Object response) throws JSONException {
        // Throws JSONException when upload_url is absent.
        return ((JSONObject) response).getString("upload_url");
    }
}
