/*
 * Fetches a page of an owner's playlists with extended owner data. It also holds the two static
 * parsers that PlaylistTracksRequest and SectionRequest reuse for their own responses: one for a
 * playlist array, one for the profiles and groups lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * audio.getPlaylists (extended): an owner's playlists with the profiles and groups that own them.
 */
public class PlaylistsRequest extends ApiRequest<PlaylistsRequest.Result> {

    public PlaylistsRequest(int ownerId, int offset, int count) {
        super("audio.getPlaylists");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
    }

    @Override
    public Result parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        Result result = new Result();
        result.playlists = parsePlaylists(o.optJSONArray("items"));
        result.owners = parseOwners(o);
        return result;
    }

    static List<Playlist> parsePlaylists(JSONArray items) {
        List<Playlist> playlists = new ArrayList<>();
        // A missing array gives an empty list rather than null, because the null check sits in the
        // loop condition.
        for (int i = 0; items != null && i < items.length(); i++)
            playlists.add(new Playlist(items.optJSONObject(i)));
        return playlists;
    }

    /**
     * The "profiles" and then the "groups" of an extended response.
     */
    static List<UserProfile> parseOwners(JSONObject o) throws JSONException {
        List<UserProfile> owners = new ArrayList<>();
        // Profiles are added before groups, so a scan of the list meets users first. A missing key
        // is skipped, while a non-object entry makes getJSONObject throw JSONException.
        for (String key : new String[]{"profiles", "groups"}) {
            JSONArray array = o.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++)
                owners.add(new UserProfile(array.getJSONObject(i)));
        }
        return owners;
    }

    public static class Result {
        public List<Playlist> playlists;
        public List<UserProfile> owners;
    }
}
