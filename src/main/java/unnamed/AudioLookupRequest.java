package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getById for one podcast episode, given its owner and id.
 */
public class AudioLookupRequest extends ApiRequest<PodcastEpisode> {

    public AudioLookupRequest(int ownerId, int id) {
        super("audio.getById");
        param("audios", ownerId + "_" + id);
    }

    @Override
    public PodcastEpisode parseResponse(Object response) throws JSONException {
        return new PodcastEpisode(((JSONArray) response).getJSONObject(0));
    }
}
