/*
 * Builds an audio.get call with owner, offset and count. The playlist constructor adds a playlist
 * id and access key, and both shuffle setters add the shuffle flag and seed, returning this for
 * chaining. The answer goes through TrackLookupRequest.parseTracks.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.get: an owner's tracks, or the tracks of one playlist; optionally shuffled by a seed.
 */
public class AudioListRequest extends ApiRequest<List<Audio>> {

    public AudioListRequest(int ownerId, int offset, int count) {
        super("audio.get");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
    }

    public AudioListRequest(int ownerId, int playlistId, String accessKey, int offset, int count) {
        this(ownerId, offset, count);
        param("playlist_id", playlistId);
        param("access_key", accessKey);
    }

    public AudioListRequest setSeed(long seed) {
        param("shuffle", 1);
        param("shuffle_seed", seed);
        return this;
    }

    /**
     * The int seed is widened to long, so both setters send the same parameters.
     */
    public AudioListRequest setShuffleSeed(int seed) {
        return setSeed(seed);
    }

    @Override
    public List<Audio> parseResponse(Object response) throws JSONException {
        return TrackLookupRequest.parseTracks(response);
    }
}
