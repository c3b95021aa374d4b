/*
 * Uploads an arbitrary file as a document and can be stored to JSON while pending. The Uri
 * constructor also fills the preview url and title from the file's path, while the JSON
 * constructor restores only the Uri. The content type comes from the file extension, and the
 * upload part is named after the file itself.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.attachments.DocumentAttachment;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.docs.DocsGetUploadServer;
import ru.quavorio.sovalite.core.api.docs.DocsSave;

public class PendingDocumentAttachment extends DocumentAttachment implements PendingAttachment<DocumentAttachment> {
    private Uri file;

    public PendingDocumentAttachment(Uri file) {
        this.file = file;
        this.url = "file://" + file.getPath();
        // Title is the last path segment, e.g. /sdcard/Download/report.pdf gives report.pdf.
        title = new File(file.getPath()).getName();
    }

    public PendingDocumentAttachment(JSONObject json) {
        this.file = Uri.parse(json.optString("file"));
    }

    @Override
    public String getUploadServer(int peer_id) throws JSONException, VKAPIException, IOException {
        return new DocsGetUploadServer("0", peer_id).execSync();
    }

    @Override
    public DocumentAttachment createFullAttachment(JSONObject resp) throws JSONException, VKAPIException, IOException {
        return new DocumentAttachment(((JSONObject) new DocsSave(resp.getString("file")).execSync()).getJSONObject("doc"));
    }

    @Override
    public Uri getFile() {
        return file;
    }

    @Override
    public String getContentType() {
        // Takes the text after the last dot and matches it case-sensitively. photo.jpg maps to
        // image/jpeg, while photo.JPG or an unlisted extension falls back to
        // application/octet-stream, and a name without a dot is matched as a whole.
        switch (new File(file.getPath()).getName().split("\\.")[new File(file.getPath()).getName().split("\\.").length - 1]) {
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
        }

        return "application/octet-stream";
    }

    @Override
    public String getFileName() {
        return "file";
    }

    @Override
    public String getFilePath() {
        return new File(file.getPath()).getName();
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        return new JSONObject().put("file", file.toString());
    }

    @Override
    public String getJsonType() {
        return "pending_doc";
    }
}
