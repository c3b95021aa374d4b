package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * video.save: reserves a video and gives the address its file is uploaded to. A video for
 * messages is saved as private.
 */
public class GetPostSourceRequest extends ApiRequest<GetPostSourceRequest.PostSourceResult> {
    public GetPostSourceRequest(String type) {
        super("video.save");
        if ("messages".equals(type))
            param("is_private", true);
    }

    @Override
    public PostSourceResult parseResponse(Object response) throws JSONException {
        JSONObject r = (JSONObject) response;
        PostSourceResult result = new PostSourceResult();
        result.uploadUrl = r.getString("upload_url");
        result.ownerId = r.optInt("owner_id");
        result.postId = r.optInt("video_id");
        result.accessKey = r.optString("access_key");
        return result;
    }

    public static class PostSourceResult {
        public String uploadUrl;
        public int ownerId;
        public int postId;
        public String accessKey;
    }
}
