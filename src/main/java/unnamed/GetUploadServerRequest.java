/*
 * Asks docs.getUploadServer for an upload address of the given type and returns the upload_url
 * string from the reply.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetUploadServerRequest extends ApiRequest<String> {
    public GetUploadServerRequest(String type, int groupId) {
        super("docs.getUploadServer");
        param("type", type);
        // A groupId of 0 leaves group_id out of the request entirely.
        if (groupId != 0)
            param("group_id", groupId);
    }

    @Override
    public String parseResponse(Object response) throws JSONException {
        return parseUploadUrl(response);
    }

    public String parseUploadUrl(Object output) throws JSONException {
        return ((JSONObject) output).getString("upload_url");
    }
}
