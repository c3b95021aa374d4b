/*
 * Base type for message attachments, with a factory that turns an API attachment object into the
 * matching subclass. Subclasses supply the panel title and the text reference from imSerialize.
 * They override the JSON, icon, subtitle and access key defaults where needed.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.pending.PendingAudioMessageAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingDocumentAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;

public abstract class Attachment implements Parcelable {
	/**
	 * Reads the kind from "type" and the data from the nested object stored under that same key,
	 * so {"type":"poll","poll":{...}} yields a PollAttachment. A missing type reads as an empty
	 * string and, like any unlisted kind, is logged and becomes an UnknownAttachment.
	 */
	public static Attachment parse(JSONObject obj) {
		String name = obj.optString("type");
		switch (name) {
			case "photo":
				return new PhotoAttachment(obj.optJSONObject(name));
			case "doc":
				JSONObject docJson = obj.optJSONObject(name);
				// Documents with the gif extension become GifAttachment; any other doc, including
				// one with no ext, stays a DocumentAttachment.
				if (docJson.optString("ext", "").equals("gif"))
					return new GifAttachment(docJson);
				return new DocumentAttachment(docJson);
			case "sticker":
				return new StickerAttachment(obj.optJSONObject(name));
			case "graffiti":
				return new GraffitiAttachment(obj.optJSONObject(name));
			case "link":
				return new LinkAttachment(obj.optJSONObject(name));
			case "wall":
				return new WallAttachment(obj.optJSONObject(name));
			case "wall_reply":
				return new WallReplyAttachment(obj.optJSONObject(name));
			case "poll":
				return new PollAttachment(obj.optJSONObject(name));
			case "article":
				return new ArticleAttachment(obj.optJSONObject(name));
			case "call":
				return new CallAttachment(obj.optJSONObject(name));
			case "audio_message":
				return new AudioMessageAttachment(obj.optJSONObject(name));
			case "audio":
				return new AudioAttachment(obj.optJSONObject(name));
			case "video":
				return new Video(obj.optJSONObject(name));
			case "pending_photo":
				return new PendingPhotoAttachment(obj.optJSONObject(name));
			case "pending_voice":
				return new PendingAudioMessageAttachment(obj.optJSONObject(name));
			case "pending_doc":
				return new PendingDocumentAttachment(obj.optJSONObject(name));
			default:
				Logger.d("sovalite-attachments", obj.toString());
				return new UnknownAttachment();
		}
	}

	public Attachment() {
	}

	/**
	 * Reads and writes nothing, so each subclass parcels all of its own state.
	 */
	public Attachment(Parcel in) {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getJsonType() {
		return "unknown";
	}

	public JSONObject serializeToJson() throws JSONException {
		return new JSONObject();
	}

	public int getPanelIcon() {
		return R.drawable.paperclip;
	}

	public abstract CharSequence getPanelTitle();

	public CharSequence getPanelSubtitle() {
		return null;
	}

	public abstract String imSerialize();

	/**
	 * Returns whatever ReflectionUtil gives for the name CREATOR on this object, cast to a raw
	 * Creator; subclasses declare that static field.
	 */
	public Creator getCreator() {
		return (Creator) ReflectionUtil.getObject(this, "CREATOR");
	}

	public String getAccessKey() {
		return null;
	}
}
