package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.edit: new artist and title of an own track; noSearch keeps it out of search results.
 */
public class TrackEditRequest extends ApiRequest<Void> {

    public TrackEditRequest(int ownerId, int audioId, String artist, String title, boolean noSearch) {
        super("audio.edit");
        param("owner_id", ownerId);
        param("audio_id", audioId);
        param("artist", artist);
        param("title", title);
        param("no_search", noSearch);
    }

    @Override
    public Void parseResponse(Object response) {
        return null;
    }
}
