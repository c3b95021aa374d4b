/*
 * A GIF document: besides the Document fields, it keeps a preview photo and, when present, the
 * video rendition with its size and source. getJson writes the preview back into the stored JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;

public class GifDocument extends Document {
    public Photo preview;
    public GifVideo video;

    public GifDocument(String type, JSONObject json) {
        super(type, json);
        // The "preview" object must exist, or the chained call throws NullPointerException. Only
        // "video" is optional.
        preview = new Photo(json.optJSONObject("preview").optJSONObject("photo"));
        if (json.has("video"))
            video = new GifVideo(json.optJSONObject("video"));
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // put changes the stored JSON in place and returns it, so each call overwrites "preview"
        // with the current photo.
        return super.getJson().put("preview", new JSONObject().put("photo", preview.toJson()));
    }

    public static class GifVideo {
        public int fileSize, width, height;
        public String src;

        public GifVideo(JSONObject json) {
            fileSize = json.optInt("file_size");
            src = json.optString("src");
            width = json.optInt("width");
            height = json.optInt("height");
        }
    }
}
