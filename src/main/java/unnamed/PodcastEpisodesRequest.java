/*
 * Requests a page of an owner's podcast episodes at the given offset and count, and parses the
 * answer object into an ItemList whose items are built as PodcastEpisode.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * podcasts.getEpisodes: a page of one owner's podcast episodes.
 */
public class PodcastEpisodesRequest extends ApiRequest<ItemList<PodcastEpisode>> {

    public PodcastEpisodesRequest(int ownerId, int offset, int count) {
        super("podcasts.getEpisodes");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public ItemList<PodcastEpisode> parseResponse(Object response) throws JSONException {
        return new ItemList<>((JSONObject) response, PodcastEpisode.class);
    }
}
