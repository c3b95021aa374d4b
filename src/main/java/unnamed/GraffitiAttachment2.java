/*
 * Uploads a local PNG as graffiti. The constructor reads the bitmap's size, and each instance
 * takes the next id from a class-wide counter; bindView tags the view with that id. The upload
 * goes to a graffiti server, the returned file is saved as a document, and the reply's "graffiti"
 * object becomes the result, with isPrivate copied into isDocument.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.view.UploadDraweeView;

public class GraffitiAttachment2 extends GraffitiAttachment implements UploadableAttachment {
    private Uri uri;
    public int uploadId;
    public boolean isPrivate;
    /**
     * Shared by every instance in the process and starting at 0, so ids are distinct only within
     * one run.
     */
    private static int idCounter = 0;

    public GraffitiAttachment2(Uri uri) {
        this.uri = uri;
        this.url = "file://" + uri.getPath();
        this.uploadId = idCounter++;
        // The path must decode as a bitmap, because its width and height are read from the result
        // straight away.
        Bitmap b = BitmapFactory.decodeFile(uri.getPath());
        width = b.getWidth();
        height = b.getHeight();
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
        return "graffiti.png";
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        return new GetUploadServerRequest("graffiti", groupId).execSync();
    }

    @Override
    public GraffitiAttachment parseResult(JSONObject result) throws IOException, JSONException {
        return saveUploadedGraffiti(result);
    }

    public GraffitiAttachment saveUploadedGraffiti(JSONObject result) throws IOException, JSONException {
        result = new SaveDocRequest<JSONObject>(result.getString("file")).execSync();
        GraffitiAttachment graffitiAttachment = new GraffitiAttachment("graffiti", result.getJSONObject("graffiti"));
        graffitiAttachment.isDocument = isPrivate;
        return graffitiAttachment;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean isOut, View view) {
        super.bindView(holder, isOut, view);
        ((UploadDraweeView) view).putAttachment("graffiti_upload_id", String.valueOf(uploadId));
    }
}
