/*
 * Sends owner, playlist id and access key, and builds a Playlist from the answer object.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getPlaylistById: the playlist (album) a track belongs to.
 */
public class TrackLoader extends ApiRequest<Playlist> {

    public TrackLoader(int ownerId, int playlistId, String accessKey) {
        super("audio.getPlaylistById");
        param("owner_id", ownerId);
        param("playlist_id", playlistId);
        param("access_key", accessKey);
    }

    @Override
    public Playlist parseResponse(Object response) {
        // The answer must be a JSON object; any other shape fails at the cast.
        return new Playlist((JSONObject) response);
    }
}
