/*
 * Requests a page of videos with extended owner data and parses the reply into a VideosResult that
 * holds the video list and one owner profile. withAccessKey returns the same request, so it can be
 * chained after the constructor.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetVideosRequest extends ApiRequest {
    public GetVideosRequest(int ownerId, int albumId, int count, int offset, String... videos) {
        super("video.get");
        param("owner_id", ownerId);
        param("videos", TextUtils2.join(videos, ","));
        // An album of 0 leaves album_id out.
        if (albumId != 0)
            param("album_id", albumId);
        param("count", count);
        param("fields", "photo_50,photo_100,photo_200");
        param("offset", offset);
        param("extended", true);
    }

    public GetVideosRequest withAccessKey(String accessKey) {
        param("access_key", accessKey);
        return this;
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseVideos(r);
    }

    public VideosResult parseVideos(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        VideosResult result = new VideosResult();
        result.videos = new ItemList<>(o, Video.class);
        JSONArray profiles = o.optJSONArray("profiles");
        // The owner comes from the first profile only, and only when the array exists and is
        // non-empty.
        if (profiles != null && profiles.length() != 0) {
            result.owner = new UserProfile(profiles.optJSONObject(0));
        }
        JSONArray groups = o.optJSONArray("groups");
        // When both arrays are present the group wins because it is assigned last; its id is
        // negated, e.g. 15 becomes -15.
        if (groups != null && groups.length() != 0) {
            result.owner = new UserProfile(groups.optJSONObject(0));
            result.owner.id = -result.owner.id;
        }
        return result;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the GetVideosRequest that
     * created it.
     */
    public class VideosResult {
        public ItemList<Video> videos = new ItemList<>();
        public UserProfile owner;
    }
}
