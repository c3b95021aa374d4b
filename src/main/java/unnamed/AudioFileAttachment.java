/*
 * Uploads a local audio file chosen by Uri as an audio track. Its bytes are read fully into memory
 * and an audio upload server address is requested. After the upload, the server's reply is saved
 * with the stored title and artist, and the saved Audio is wrapped in an Audio2.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;

public class AudioFileAttachment extends Audio2 implements UploadableAttachment {
    private Uri uri;
    private String title, artist;

    public AudioFileAttachment(Uri uri, String artist, String title) {
        this.uri = uri;
        this.artist = artist;
        this.title = title;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole stream is held in memory. requireNonNull turns a null stream from the content
        // resolver into an immediate NullPointerException.
        StreamUtils.copyStreamAndClose(Objects.requireNonNull(SVApp.instance.getContentResolver().openInputStream(uri)), baos);
        return baos.toByteArray();
    }

    @Override
    public String getFormField() {
        return "file";
    }

    @Override
    public String getFileName() {
        return "audio.mp3";
    }

    @Override
    public String getMimeType() {
        return "null";
    }

    @Override
    public boolean readsBytes() {
        return true;
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        return new GetAudioUploadServerRequest(groupId).execSync();
    }

    @Override
    public Audio2 parseResult(JSONObject result) throws IOException, JSONException {
        return uploadAudio(result);
    }

    public Audio2 uploadAudio(JSONObject result) throws IOException, JSONException {
        // Keys missing from the upload reply become empty strings through optString instead of
        // throwing.
        Audio a = new SaveAudioRequest(result.optString("server"), result.optString("audio"), result.optString("hash")).withTags(
                title, artist
        ).execSync();
        return new Audio2(a);
    }
}
