/*
 * Reads one album with opt getters, so missing keys give 0, empty text or a null cover instead of
 * throwing.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A photo album as photos.getAlbums returns it with need_covers.
 */
public class Album {
    public int id;
    public String title;
    public String description;
    public boolean hasDescription;
    public String coverUrl;
    public int count;
    public int size;

    public Album(JSONObject o) {
        id = o.optInt("id");
        title = o.optString("title");
        description = o.optString("description");
        hasDescription = !description.isEmpty();
        coverUrl = o.optString("thumb_src", null);
        // count and size both hold "size".
        size = count = o.optInt("size");
    }
}
