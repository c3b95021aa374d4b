/*
 * Asks photos.getUploadServer for an album's upload address, optionally within a group, and
 * returns the upload_url string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * photos.getUploadServer: the address a photo is uploaded to.
 */
public class GetAlbumPhotoUploadServerRequest extends ApiRequest<String> {
    public GetAlbumPhotoUploadServerRequest(int albumId, int groupId) {
        super("photos.getUploadServer");
        param("album_id", albumId);
        // group_id is sent only for a nonzero id.
        if (groupId != 0)
            param("group_id", groupId);
    }

    @Override
    public String parseResponse(Object response) throws JSONException {
        // Throws JSONException when upload_url is absent.
        return ((JSONObject) response).getString("upload_url");
    }
}
