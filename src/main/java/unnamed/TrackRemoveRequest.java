/*
 * Sends only the owner and track ids, with no access key; the answer is ignored, so the result is
 * always null.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.delete: removes a track of the current account.
 */
public class TrackRemoveRequest extends ApiRequest<Void> {

    public TrackRemoveRequest(Audio track) {
        super("audio.delete");
        param("owner_id", track.ownerId);
        param("audio_id", track.audioId);
    }

    @Override
    public Void parseResponse(Object response) {
        return null;
    }
}
