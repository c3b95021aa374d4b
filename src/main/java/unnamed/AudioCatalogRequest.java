package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * audio.getCatalog: the sections of the music catalog, of one artist's page, or of a search.
 */
public class AudioCatalogRequest extends ApiRequest<AudioCatalogRequest.SearchResponse> {

    public AudioCatalogRequest() {
        super("audio.getCatalog");
        param("extended", 1);
    }

    /**
     * isSearch true searches for the text, false opens the page of the artist with this id.
     */
    public AudioCatalogRequest(String idOrQuery, boolean isSearch) {
        this();
        param(isSearch ? "q" : "artist_id", idOrQuery);
    }

    @Override
    public SearchResponse parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        SearchResponse result = new SearchResponse();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            result.items.add(new AudioItem(items.getJSONObject(i)));
        result.sections = result.items;
        result.profiles = PlaylistsRequest.parseOwners(o);
        return result;
    }

    public static class SearchResponse {
        public List<AudioItem> sections;
        public List<AudioItem> items = new ArrayList<>();
        public List<UserProfile> profiles;
    }
}
