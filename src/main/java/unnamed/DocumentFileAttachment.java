/*
 * Uploads a local file as a document. It can be built from a Uri or from stored JSON whose "file"
 * key is the one getJson writes, so a pending document survives a round trip. The upload asks for
 * a document server, saves the returned file token and builds the result from the reply's "doc"
 * object.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFileAttachment extends Document implements UploadableAttachment {
    private Uri uri;


    public DocumentFileAttachment(Uri uri) {
        this.uri = uri;
        // Both url and title come from the Uri path, so /sdcard/Download/report.pdf gives the
        // title report.pdf.
        this.url = "file://" + uri.getPath();
        title = new File(uri.getPath()).getName();
    }

    public DocumentFileAttachment(String type, JSONObject object) {
        super(type, object);
        uri = Uri.parse(object.optString("file"));
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getFormField() {
        return "file";
    }

    @Override
    public String getFileName() {
        return new File(uri.getPath()).getName();
    }

    @Override
    public String getMimeType() {
        String[] parts = new File(uri.getPath()).getName().split("\\.");
        // The extension is the text after the last dot, and the switch is case-sensitive.
        // "clip.ogg" maps to audio/ogg, while "PHOTO.JPG" or a name with no dot falls through to
        // application/octet-stream.
        String ext = parts[parts.length - 1];
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    @Override
    public String getType() {
        return "pending_doc";
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return new JSONObject().put("file", uri.toString());
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        return new GetUploadServerRequest("0", groupId).execSync();
    }

    @Override
    public Document parseResult(JSONObject result) throws IOException, JSONException {
        return uploadDocument(result);
    }

    public Document uploadDocument(JSONObject result) throws IOException, JSONException {
        result = new SaveDocRequest<JSONObject>(result.getString("file")).execSync();
        return new Document("doc", result.getJSONObject("doc"));
    }
}
