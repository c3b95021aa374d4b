package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * audio.get (extended) for the music page: a page of the owner's tracks, the first playlists
 * ("playlists") and the profiles and groups that own them.
 */
public class SectionRequest extends ApiRequest<SectionRequest.Result> {

    public SectionRequest(int ownerId, int offset, int count, int playlistsCount) {
        super("audio.get");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
        param("playlists_count", playlistsCount);
        param("extended", 1);
    }

    @Override
    public Result parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        Result result = new Result();
        result.tracks = TrackLookupRequest.parseTracks(o);
        result.playlists = PlaylistsRequest.parsePlaylists(o.optJSONArray("playlists"));
        result.users = PlaylistsRequest.parseOwners(o);
        return result;
    }

    public static class Result {
        public List<Audio> tracks;
        public List<Playlist> playlists;
        public List<UserProfile> users;
    }
}
