/*
 * Pages through the recommendations by offset and count.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getRecommendations: tracks like the target one (owner_audio[_accessKey]).
 */
public class TrackSearchRequest extends ApiRequest<List<Audio>> {

    public TrackSearchRequest(String targetAudio, int offset, int count) {
        super("audio.getRecommendations");
        param("target_audio", targetAudio);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public List<Audio> parseResponse(Object response) throws JSONException {
        // Shares the track parser, so the answer may be a bare array or a page with items; the
        // count is dropped.
        return TrackLookupRequest.parseTracks(response);
    }
}
