/*
 * Fetches a page of an owner's videos and, when asked, up to ten of their albums in one execute
 * call, then parses both into ItemLists. The script reads owner_id, count, offset and need_albums
 * from the parameters set here, so those names must match its Args references.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class VideosAndAlbumsRequest extends ApiRequest {
    public VideosAndAlbumsRequest(int ownerId, int count, int offset, boolean needAlbums) {
        super("execute");
        // When need_albums is false the script returns albums as null.
        param("code", "var ph = API.video.get({\"owner_id\": Args.owner_id, \"extended\": 1, \"offset\": Args.offset, \"count\": Args.count});var albums = null;if (Args.need_albums) albums = API.video.getAlbums({\"owner_id\": Args.owner_id, \"count\": 10, \"need_system\": 1, \"need_covers\": 1, \"extended\": 1});return {\"videos\": ph, \"albums\": albums};");
        param("owner_id", ownerId);
        param("count", count);
        param("offset", offset);
        param("need_albums", needAlbums);
    }

    @Override
    public Object parseResponse(Object r) throws JSONException {
        return parseVideosAndAlbums(r);
    }

    public static class VideosAndAlbumsResult {
        public ItemList<Video> videos = new ItemList<>();
        public ItemList<AlbumItem> albums = new ItemList<>();
    }

    public VideosAndAlbumsResult parseVideosAndAlbums(Object r) throws JSONException {
        JSONObject o = (JSONObject) r;
        VideosAndAlbumsResult result = new VideosAndAlbumsResult();
        JSONObject videos = o.getJSONObject("videos");
        result.videos = new ItemList<>(videos, Video.class);
        // o.get throws JSONException if "albums" is absent entirely, while isNull catches the JSON
        // null the script returns when albums were not requested; in that case albums keeps its
        // empty default list.
        if (o.get("albums") != null && !o.isNull("albums")) {
            result.albums = new ItemList<>(o.getJSONObject("albums"), AlbumItem.class);
        }
        return result;
    }
}
