/*
 * Asks audio.getUploadServer for an upload address, optionally for a group, and returns the
 * upload_url string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getUploadServer: the address an audio file is uploaded to.
 */
public class GetAudioUploadServerRequest extends ApiRequest<String> {

    public GetAudioUploadServerRequest(int groupId) {
        super("audio.getUploadServer");
        // A groupId of 0 sends no group_id.
        if (groupId != 0)
            param("group_id", groupId);
    }

    @Override
    public String parseResponse(Object response) throws JSONException {
        // Throws JSONException when upload_url is missing.
        return ((JSONObject) response).getString("upload_url");
    }
}
