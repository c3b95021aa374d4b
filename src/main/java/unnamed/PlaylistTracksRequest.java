/*
 * Reads a page of one playlist's tracks and picks the playlist's owner out of the extended
 * response's profiles and groups. The owner id is kept from the constructor so parseResponse can
 * make that match.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * audio.get (extended) for one playlist: a page of its tracks and the profile or group that owns
 * it (null when the response has none).
 */
public class PlaylistTracksRequest extends ApiRequest<PlaylistTracksRequest.Result> {
    private final int ownerId;

    public PlaylistTracksRequest(int ownerId, int playlistId, String accessKey, int offset, int count) {
        super("audio.get");
        this.ownerId = ownerId;
        param("owner_id", ownerId);
        param("playlist_id", playlistId);
        param("access_key", accessKey);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
    }

    @Override
    public Result parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        Result result = new Result();
        result.tracks = TrackLookupRequest.parseTracks(o);
        // The owner id is compared by absolute value, so an ownerId of -15 matches an entry with
        // id 15; when several entries match, the last one wins.
        for (UserProfile owner : PlaylistsRequest.parseOwners(o))
            if (owner.id == Math.abs(ownerId))
                result.owner = owner;
        return result;
    }

    public static class Result {
        public List<Audio> tracks;
        public UserProfile owner;
    }
}
