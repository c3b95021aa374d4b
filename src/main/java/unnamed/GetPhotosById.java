package unnamed;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Photos with their like, comment and repost counters; ids are "owner_photo_accesskey".
 */
public class GetPhotosById extends ApiRequest<PagedList<Photo>> {
    public GetPhotosById(String[] ids) {
        super("photos.getById");
        param("photos", TextUtils2.join(ids, ","));
        param("extended", 1);
    }

    @Override
    public PagedList<Photo> parseResponse(Object r) {
        return new PagedList<Photo>((JSONArray) r, Photo.class);
    }
}
