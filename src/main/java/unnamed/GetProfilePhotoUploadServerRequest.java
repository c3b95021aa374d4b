/*
 * Asks photos.getWallUploadServer, which takes no parameters, for an upload address and returns
 * upload_url.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.getWallUploadServer: the address a photo is uploaded to.
 */
public class GetProfilePhotoUploadServerRequest extends ApiRequest<String> {
    public GetProfilePhotoUploadServerRequest() {
        super("photos.getWallUploadServer");
    }

    @Override
    public String parseResponse(Object response) throws JSONException {
        // Throws JSONException when upload_url is missing.
        return ((JSONObject) response).getString("upload_url");
    }
}
