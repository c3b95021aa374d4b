/*
 * Asks video.getAlbums for one page of an owner's albums, system albums included, and has ItemList
 * turn the reply object into AlbumItem entries.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetAlbumsRequest extends ApiRequest {
    public GetAlbumsRequest(int ownerId, int offset, int count) {
        super("video.getAlbums");
        param("owner_id", ownerId);
        // offset and count select the page; e.g. offset 20 with count 10 asks for albums 21 to 30.
        param("offset", offset);
        param("count", count);
        param("extended", true);
        param("need_system", true);
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseAlbums(r);
    }

    public ItemList<AlbumItem> parseAlbums(Object r) throws JSONException {
        return new ItemList<>((JSONObject) r, AlbumItem.class);
    }
}
