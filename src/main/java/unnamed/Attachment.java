/*
 * Common base for message and post attachments, and the factory that picks a concrete attachment
 * class from a JSON object's "type" field. The JSON constructor keeps the raw type and object for
 * getType and getJson. The base parcel constructor reads nothing and writeToParcel writes nothing,
 * so each subclass parcels its own fields. Subclasses provide getTitle and getKey, and may
 * override the icon, URL, type and JSON getters.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;

public abstract class Attachment implements Parcelable {
    /**
     * Set only by the JSON constructor and never parcelled, so after unparcelling both are null
     * unless a subclass overrides getType or getJson.
     */
    private String type;
    private JSONObject json;

    public Attachment(String type, JSONObject json) {
        this.json = json;
        this.type = type;
    }

    /**
     * Reads nothing from the parcel, which matches the empty writeToParcel, so subclasses calling
     * super stay aligned.
     */
    public Attachment(Parcel parcel) {

    }

    public Attachment() {}
    public int getIconResId() {
        return R.drawable.ic_link_white_24dp;
    }

    /**
     * Base default is null.
     */
    public String getUrl() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    /**
     * Passes the nested object stored under the type name to the matching class. For example
     * {"type":"video","video":{...}} becomes new Video("video", {...}).
     */
    public static Attachment fromJson(JSONObject json) {
        String type = json.optString("type");

        switch (type) {
            case "graffiti":
                return new GraffitiAttachment(type, json.optJSONObject(type));
            case "photo":
                return new PhotoAttachment(type, json.optJSONObject(type));
            case "doc":
                JSONObject jsonObjectDoc = json.optJSONObject(type);
                // A doc whose ext is exactly "gif" gets the GIF subclass; any other or missing ext
                // gives a plain Document.
                if (jsonObjectDoc.optString("ext", "").equals("gif"))
                    return new GifDocument(type, jsonObjectDoc);
                return new Document(type, jsonObjectDoc);
            case "link":
                return new LinkAttachment(type, json.optJSONObject(type));
            case "sticker":
                return new Sticker(type, json.optJSONObject(type));
            case "wall":
                return new WallPost(type, json.optJSONObject(type));
            case "wall_reply":
                return new WallComment(type, json.optJSONObject(type));
            case "poll":
                return new PollAttachment(type, json.optJSONObject(type));
            case "article":
                return new Article(type, json.optJSONObject(type));
            case "call":
                return new Call2(type, json.optJSONObject(type));
            case "audio_message":
                return new AudioMessage(type, json.optJSONObject(type));
            // Both keys map to Audio2, which later reports its type from the track's podcast flag,
            // not from this string.
            case "audio":
            case "podcast":
                return new Audio2(type, json.optJSONObject(type));
            case "video":
                return new Video(type, json.optJSONObject(type));
            case "gift":
                return new Gift(type, json.optJSONObject(type));
            case "pending_photo":
                return new PhotoAttachment2(type, json.optJSONObject(type));
            case "pending_doc":
                return new DocumentFileAttachment(type, json.optJSONObject(type));
            case "pending_voice":
                return new VoiceMessageAttachment(type, json.optJSONObject(type));
            // A missing "type" comes back as "" from optString and also lands here, so every input
            // yields an attachment, never null.
            default:
                Logger.log("sovalite-attachments", "Unknown attachment: " + json.toString());
                return new StubAttachment();
        }
    }

    public abstract CharSequence getTitle();

    public abstract String getKey();

    /**
     * Returns the stored object itself, so anything that changes the result, such as GifDocument's
     * put, changes this attachment's JSON too.
     */
    public JSONObject getJson() throws JSONException {
        return json;
    }

    public String getType() {
        return type;
    }
}
