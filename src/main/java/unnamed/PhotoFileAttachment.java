/*
 * Uploads an image from a content Uri as an owner photo. getBytes reads the whole stream into
 * memory, and the groupId given to requestUploadUrl is used as the owner id. The upload reply is
 * saved to produce a PhotoAttachment.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class PhotoFileAttachment implements UploadableAttachment {
    private Uri uri;

    public PhotoFileAttachment(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getBytes() throws IOException {
        // The whole stream is copied into memory, so the file's size bounds the memory used.
        InputStream inputStream = SVApp.instance.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtils.copyStreamAndClose(inputStream, baos);
        return baos.toByteArray();
    }

    @Override
    public String getFormField() {
        return "photo";
    }

    @Override
    public String getFileName() {
        return "img.png";
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public boolean readsBytes() {
        return true;
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        return new GetOwnerPhotoUploadServerRequest(groupId).execSync();
    }

    @Override
    public PhotoAttachment parseResult(JSONObject result) throws IOException, JSONException {
        return saveUploadedPhoto(result);
    }

    public PhotoAttachment saveUploadedPhoto(JSONObject result) throws IOException, JSONException {
        // getString makes a reply without server, photo or hash fail with JSONException before the
        // save request is sent.
        Photo p = new SaveOwnerPhotoRequest(result.getString("server"), result.getString("photo"), result.getString("hash")).execSync();
        return new PhotoAttachment(p);
    }
}
