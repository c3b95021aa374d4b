/*
 * Builds a fave.addPodcastEpisode call that bookmarks one podcast episode, identified by owner id
 * and episode id.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddPodcastEpisode extends ApiRequest<Void> {

    public AddPodcastEpisode(int ownerId, int episodeId) {
        super("fave.addPodcastEpisode");
        param("owner_id", ownerId);
        param("episode_id", episodeId);
    }
}
