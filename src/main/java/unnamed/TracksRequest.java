/*
 * Pages through the popular tracks by offset and count.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getPopular: popular tracks; onlyForeign 1 leaves out local ones.
 */
public class TracksRequest extends ApiRequest<List<Audio>> {

    public TracksRequest(int offset, int count, int onlyForeign) {
        super("audio.getPopular");
        param("offset", offset);
        param("count", count);
        // onlyForeign goes out unchanged under the API name only_eng, so the caller passes 0 or 1.
        param("only_eng", onlyForeign);
    }

    @Override
    public List<Audio> parseResponse(Object response) throws JSONException {
        // Parsed like the other track lists, from either an array or a page.
        return TrackLookupRequest.parseTracks(response);
    }
}
