/*
 * Builds a fave.removePodcastEpisode call for the episode with the given owner id and episode id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RemovePodcastEpisode extends ApiRequest<Void> {

    public RemovePodcastEpisode(int ownerId, int episodeId) {
        super("fave.removePodcastEpisode");
        param("owner_id", ownerId);
        param("episode_id", episodeId);
    }
}
