/*
 * Uploads an audio file picked by the user and turns it into a saved audio track carrying the
 * given artist and title. The whole file is read into memory through the content resolver, and
 * isRawBytesSupported reports that these bytes are available.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.AudioAttachment;
import ru.quavorio.sovalite.audio.api.AudioGetUploadServer;
import ru.quavorio.sovalite.audio.api.AudioSave;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.utils.general.NetworkUtils;

public class PendingAudioAttachment extends AudioAttachment implements PendingAttachment<AudioAttachment> {
    private Uri file;
    private String title;
    private String artist;

    public PendingAudioAttachment(Uri file, String title, String artist) {
        this.file = file;
        this.title = title;
        this.artist = artist;
    }

    @Override
    public byte[] getRawBytes() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads the full stream into memory, so memory use grows with the file size. A null stream
        // from the resolver throws NullPointerException.
        NetworkUtils.write(Objects.requireNonNull(SVApp.instance.getContentResolver().openInputStream(file)), os);
        return os.toByteArray();
    }

    @Override
    public boolean isRawBytesSupported() {
        return true;
    }

    @Override
    public String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException {
        return new AudioGetUploadServer(peer_id).execSync();
    }

    @Override
    public AudioAttachment createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException {
        // Passes the response's server, audio and hash fields to the save request, and optString
        // turns missing keys into empty strings. artistTitle takes the artist first, then the
        // title.
        return new AudioAttachment(new AudioSave(resp.optString("server"), resp.optString("audio"), resp.optString("hash")).artistTitle(artist, title).execSync());
    }

    @Override
    public Uri getFile() {
        return file;
    }

    @Override
    public String getContentType() {
        return "null";
    }

    @Override
    public String getFileName() {
        return "file";
    }

    @Override
    public String getFilePath() {
        return "audio.mp3";
    }
}
