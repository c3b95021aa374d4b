/*
 * Uploads a recorded voice message from a local file path as an audio_message document, keeping
 * its waveform and duration. For AAC input, the constructor copies the recording to a temporary
 * .ogg file with a random 16-byte token and uploads the copy. getJson and the JSON constructor
 * share the keys file, delete and duration, so a pending message can be stored and rebuilt.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageAttachment extends AudioMessage implements UploadableAttachment {
    private String filePath;
    private boolean deleteAfterSend;

    public VoiceMessageAttachment(String filePath, byte[] waveForm, int duration, boolean deleteAfterSend, boolean isAac) {
        this.filePath = filePath;
        this.waveform = waveForm;
        this.duration = duration;
        this.deleteAfterSend = deleteAfterSend;
        if(isAac) {
            // deleteAfterSend is forced on for AAC input. If the copy throws IOException, filePath
            // still points at the original recording, which is then deleted after the save.
            this.deleteAfterSend = true;
            try {
                File patchedOgg = File.createTempFile("patchogg", ".ogg");
                byte[] fileToken = new byte[16];
                new Random().nextBytes(fileToken);
                ShareUtils.copyFileWithBytes(new File(filePath), patchedOgg, fileToken);
                this.filePath = patchedOgg.getAbsolutePath();
                Logger.log("sova-ogg", "Successfully patched! (" + patchedOgg.getAbsolutePath() + ")");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public VoiceMessageAttachment(String type, JSONObject object) {
        super(type, object);
        // The waveform is not read from this object here; only the local path, the delete flag and
        // the duration are.
        filePath = object.optString("file");
        deleteAfterSend = object.optBoolean("delete");
        duration = object.optInt("duration");
    }

    /**
     * Method called when the attachment is clicked by the user.
     *
     * @param view The attachment view
     */
    @Override
    protected void onClick(View view) {

    }

    @Override
    public Uri getUri() {
        // The stored path is parsed as it is, so a plain path gives a Uri with no scheme.
        return Uri.parse(filePath);
    }

    @Override
    public String getFormField() {
        return "file";
    }

    @Override
    public String getFileName() {
        return "Audio Message";
    }

    @Override
    public String getMimeType() {
        return "audio/ogg";
    }

    @Override
    public String getType() {
        return "pending_voice";
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return new JSONObject().put("file", filePath).put("delete", deleteAfterSend).put("duration", duration);
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        return new GetUploadServerRequest("audio_message", groupId).execSync();
    }

    @Override
    public AudioMessage parseResult(JSONObject result) throws IOException, JSONException {
        return uploadAudioMessage(result);
    }

    public AudioMessage uploadAudioMessage(JSONObject result) throws IOException, JSONException {
        // The save request's reply replaces the upload reply, and its audio_message object becomes
        // the result.
        result = new SaveDocRequest<JSONObject>(result.getString("file")).execSync();
        // The local file is removed only after the save request, so a failed save keeps it.
        if (deleteAfterSend) new File(filePath).delete();
        return new AudioMessage("audio_message", result.getJSONObject("audio_message"));
    }
}
