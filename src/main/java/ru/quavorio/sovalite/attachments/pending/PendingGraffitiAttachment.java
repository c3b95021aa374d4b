/*
 * Uploads a drawn image as a graffiti document and returns the saved graffiti attachment. The
 * constructor points url at the local file, so the attachment can show its image before upload.
 * The file is always sent as a PNG part named file.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.attachments.GraffitiAttachment;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.docs.DocsGetUploadServer;
import ru.quavorio.sovalite.core.api.docs.DocsSave;

public class PendingGraffitiAttachment extends GraffitiAttachment implements PendingAttachment<GraffitiAttachment> {
    private Uri file;

    public PendingGraffitiAttachment(Uri file) {
        this.file = file;
        this.url = "file://" + file.getPath();
    }

    @Override
    public String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException {
        return new DocsGetUploadServer("graffiti", peer_id).execSync();
    }

    @Override
    public GraffitiAttachment createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException {
        // The save response holds the result under a graffiti key, and getString throws
        // JSONException if the upload response lacks file.
        return new GraffitiAttachment(((JSONObject) new DocsSave(resp.getString("file")).execSync()).getJSONObject("graffiti"));
    }

    @Override
    public Uri getFile() {
        return file;
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

    @Override
    public String getFileName() {
        return "file";
    }

    @Override
    public String getFilePath() {
        return "graffiti.png";
    }
}
