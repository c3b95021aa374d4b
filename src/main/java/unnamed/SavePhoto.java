package unnamed;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Deletes one of the user's own photos (photos.delete); the viewer's "delete" item sends it.
 */
public class SavePhoto extends ApiRequest<Void> {
    public SavePhoto(Photo photo) {
        super("photos.delete");
        param("owner_id", photo.ownerId);
        param("photo_id", photo.photoId);
    }
}
