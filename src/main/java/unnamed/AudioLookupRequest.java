package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getById for one podcast episode, given its owner and id; the answer is a PodcastEpisode.
 */
public class AudioLookupRequest extends ApiRequest<Audio> {

    public AudioLookupRequest(int ownerId, int id) {
        super("audio.getById");
        param("audios", ownerId + "_" + id);
    }

    @Override
    public Audio parseResponse(Object response) throws JSONException {
        return new PodcastEpisode(((JSONArray) response).getJSONObject(0));
    }
}
