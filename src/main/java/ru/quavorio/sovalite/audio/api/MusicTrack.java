/*
 * Holds one audio track built from a JSON object, copying each known key into a public field. Keys
 * that are missing leave the default from the opt getters: 0 for numbers, false for flags and an
 * empty string for text.
 */
package ru.quavorio.sovalite.audio.api;

import org.json.JSONObject;

public class MusicTrack {
    public int id;
    public int ownerId;
    public String artist;
    public String title;
    public int duration;
    public long date;
    public String url;
    public boolean licensed;
    public boolean hq;
    public String accessKey;
    public boolean explicit;
    public String cover;

    public MusicTrack(JSONObject object) {
        id = object.optInt("id");
        ownerId = object.optInt("owner_id");
        artist = object.optString("artist");
        title = object.optString("title");
        duration = object.optInt("duration");
        // The value is read as an int and widened to long, so it is limited to int range.
        date = object.optInt("date");
        url = object.optString("url");
        licensed = object.optBoolean("is_licensed");
        hq = object.optBoolean("is_hq");
        accessKey = object.optString("access_key");
        explicit = object.optBoolean("is_explicit");
        // The local variable is rebound to the album object so the thumbnail lookup reads from it.
        // If there is no album object or no "thumb" key, cover stays null rather than empty.
        if (object.optJSONObject("album") != null) {
            object = object.optJSONObject("album");
            if (object.has("thumb"))
                cover = object.optJSONObject("thumb").optString("photo_300");
        }
    }
}
