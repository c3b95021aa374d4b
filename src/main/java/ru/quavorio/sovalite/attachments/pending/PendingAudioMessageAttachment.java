/*
 * Holds a recorded voice message until it is uploaded as an audio_message document, and can be
 * saved to JSON and rebuilt from it while pending. When patching is requested, the constructor
 * copies the recording into a temporary file using a random 16-byte key and switches to that copy.
 * After upload, createFullAttachment deletes the local file if asked, then saves the document and
 * returns the resulting attachment.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.attachments.AudioMessageAttachment;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.docs.DocsGetUploadServer;
import ru.quavorio.sovalite.core.api.docs.DocsSave;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.FileUtils;

public class PendingAudioMessageAttachment extends AudioMessageAttachment implements PendingAttachment<AudioMessageAttachment> {
    private String file;
    /**
     * When true, the local file is deleted in createFullAttachment before the save request runs.
     */
    private boolean delete;

    public PendingAudioMessageAttachment(String file, byte[] waveform, int duration, boolean delete, boolean patch) {
        this.file = file;
        this.waveform = waveform;
        this.duration = duration;
        this.delete = delete;
        if (patch) {
            // Patching always marks the file for deletion. The flag stays set even if the copy
            // fails, so in that case the original recording is deleted after upload.
            this.delete = true;
            try {
                File outFile = File.createTempFile("patchogg", ".ogg");
                byte[] patchKey = new byte[16];
                (new Random()).nextBytes(patchKey);
                FileUtils.copyFilePatch(new File(file), outFile, patchKey);
                this.file = outFile.getAbsolutePath();
                Logger.d("sova-ogg", "Successfully patched! (" + outFile.getAbsolutePath() + ")");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public PendingAudioMessageAttachment(JSONObject json) {
        this.file = json.optString("file");
        this.delete = json.optBoolean("delete");
        // The waveform is not part of the JSON form, so it is not restored here.
        this.duration = json.optInt("duration");
    }

    @Override
    public String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException {
        return new DocsGetUploadServer("audio_message", peer_id).execSync();
    }

    @Override
    public AudioMessageAttachment createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException {
        if (delete) {
            new File(file).delete();
        }
        return new AudioMessageAttachment(((JSONObject) new DocsSave(resp.getString("file")).execSync()).getJSONObject("audio_message"));
    }

    @Override
    public Uri getFile() {
        // file is a plain path, so the resulting Uri has no scheme.
        return Uri.parse(file);
    }

    @Override
    public String getContentType() {
        return "audio/ogg";
    }

    @Override
    public String getFileName() {
        return "file";
    }

    @Override
    public String getFilePath() {
        return "Audio Message";
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        return new JSONObject().put("file", file).put("delete", delete).put("duration", duration);
    }

    @Override
    public String getJsonType() {
        return "pending_voice";
    }

    @Override
    protected void onClick(View view) {
    }
}
