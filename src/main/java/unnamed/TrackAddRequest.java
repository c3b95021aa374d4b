package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.add: copies a track to the current account; the answer is the new track id.
 */
public class TrackAddRequest extends ApiRequest<Integer> {

    public TrackAddRequest(Audio track) {
        super("audio.add");
        param("owner_id", track.ownerId);
        param("audio_id", track.audioId);
        param("access_key", track.accessKey);
    }

    @Override
    public Integer parseResponse(Object response) {
        return ((Number) response).intValue();
    }
}
