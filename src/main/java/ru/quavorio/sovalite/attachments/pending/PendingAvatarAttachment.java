/*
 * Uploads an image as the profile photo of the given owner and returns the saved photo as an
 * attachment. Unlike the other pending types here, it does not extend an attachment class, so it
 * serves only the upload. The image is sent as a PNG part named photo, read whole into memory from
 * the content resolver.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.photos.PhotosGetOwnerPhotoUploadServer;
import ru.quavorio.sovalite.core.api.photos.PhotosSaveOwnerPhoto;
import ru.quavorio.sovalite.utils.general.NetworkUtils;

public class PendingAvatarAttachment implements PendingAttachment<PhotoAttachment> {
    private Uri uri;

    public PendingAvatarAttachment(Uri uri) {
        this.uri = uri;
    }

    @Override
    public byte[] getRawBytes() throws IOException {
        InputStream stream = SVApp.instance.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        NetworkUtils.write(stream, os);
        return os.toByteArray();
    }

    @Override
    public boolean isRawBytesSupported() {
        return true;
    }

    @Override
    public String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException {
        // peer_id is passed as the owner whose photo the upload server is for.
        return new PhotosGetOwnerPhotoUploadServer(peer_id).execSync();
    }

    @Override
    public PhotoAttachment createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException {
        // Uses getString, so a response missing server, photo or hash throws JSONException instead
        // of sending empty values.
        return new PhotoAttachment(new PhotosSaveOwnerPhoto(resp.getString("server"), resp.getString("photo"), resp.getString("hash")).execSync());
    }

    @Override
    public Uri getFile() {
        return uri;
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

    @Override
    public String getFileName() {
        return "photo";
    }

    @Override
    public String getFilePath() {
        return "img.png";
    }
}
