/*
 * Contract for attachments sent through an upload server. requestUploadUrl returns the address,
 * and parseResult turns the server's reply into the final attachment of type T. PhotoAttachment2
 * and VideoAttachment keep state from requestUploadUrl, so it must run before parseResult.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public interface UploadableAttachment<T extends Attachment> {
    Uri getUri();

    default byte[] getBytes() throws IOException { return new byte[0]; }

    String getFormField();

    String getFileName();

    String getMimeType();

    String requestUploadUrl(int groupId) throws IOException, JSONException;

    T parseResult(JSONObject result) throws IOException, JSONException;

    default void addToMultipart(MultipartBody.Builder multipart) {}

    default boolean readsBytes() {
        return false;
    }

    default void deleteTempFile() {}

    default boolean isStreamed() {
        return false;
    }
}
