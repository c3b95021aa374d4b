package unnamed;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Copies a photo into the user's saved-photos album (photos.copy); the viewer's "save" item sends
 * it. The result is the new photo's id.
 */
public class ReportPhoto extends ApiRequest<Integer> {
    public ReportPhoto(Photo photo) {
        super("photos.copy");
        param("owner_id", photo.ownerId);
        param("photo_id", photo.photoId);
        if (photo.accessKey != null)
            param("access_key", photo.accessKey);
    }

    @Override
    public Integer parseResponse(Object r) {
        return ((Number) r).intValue();
    }
}
