package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.getById: tracks by their unique keys (owner_audio[_accessKey]), in the given order.
 */
public class TrackLookupRequest extends ApiRequest<List<Audio>> {

    public TrackLookupRequest(String... ids) {
        super("audio.getById");
        param("audios", TextUtils.join(",", ids));
    }

    @Override
    public List<Audio> parseResponse(Object response) throws JSONException {
        return parseTracks(response);
    }

    /**
     * Reads a bare array of tracks or a {"count", "items"} page.
     */
    static List<Audio> parseTracks(Object response) throws JSONException {
        JSONArray items = response instanceof JSONObject ? ((JSONObject) response).getJSONArray("items") : (JSONArray) response;
        List<Audio> tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            tracks.add(new Audio(items.getJSONObject(i)));
        return tracks;
    }
}
