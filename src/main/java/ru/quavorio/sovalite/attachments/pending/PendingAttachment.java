/*
 * Describes a local file waiting to be uploaded and turned into a real attachment of type T.
 * Implementations give an upload address for a peer, build the saved attachment from a response
 * object, and describe the multipart file part by content type, field name and file name.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;

import java.io.IOException;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.core.api.VKAPIException;

public interface PendingAttachment<T extends Attachment> {
    String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException;
    T createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException;
    Uri getFile();
    String getContentType();
    String getFileName();
    String getFilePath();
    default byte[] getRawBytes() throws IOException {
        return new byte[0];
    }
    default void addFormData(MultipartBody.Builder multipartBuilder) {}
    default void onAttachmentRemoved() {
    }
    default boolean isRawBytesSupported() {
        return false;
    }
 }
