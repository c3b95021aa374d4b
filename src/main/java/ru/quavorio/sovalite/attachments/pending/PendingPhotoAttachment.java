/*
 * Holds a photo waiting to be uploaded and decides where it goes: a message peer when peerId is
 * non-zero, else an album when albumId is non-zero, else the wall. getUploadServer fetches the
 * upload URL for that destination and stores groupId. createFullAttachment then turns the server's
 * upload reply into a saved PhotoAttachment through the matching save call, so getUploadServer
 * must run first. The pending state survives as JSON via serializeToJson and the JSON constructor,
 * and across components via the Parcel constructor and writeToParcel.
 */
package ru.quavorio.sovalite.attachments.pending;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.photos.PhotosGetMessagesUploadServer;
import ru.quavorio.sovalite.core.api.photos.PhotosGetUploadServer;
import ru.quavorio.sovalite.core.api.photos.PhotosGetWallUploadServer;
import ru.quavorio.sovalite.core.api.photos.PhotosSave;
import ru.quavorio.sovalite.core.api.photos.PhotosSaveMessagesPhoto;
import ru.quavorio.sovalite.core.api.photos.PhotosSaveWallPhoto;

public class PendingPhotoAttachment extends Attachment implements PendingAttachment<PhotoAttachment> {
	public Uri file;
	public int peerId;
	public Photo photo;
	public boolean deleteOnSend;
	public int albumId;
	/**
	 * Set by getUploadServer and later passed to the album save in createFullAttachment.
	 */
	private int groupId;

	/**
	 * Reads back the keys written by serializeToJson.
	 */
	public PendingPhotoAttachment(JSONObject object) {
		file = Uri.parse(object.optString("file"));
		photo = new Photo(object.optJSONObject("photo"));
		deleteOnSend = object.optBoolean("delete_on_send");
		albumId = object.optInt("album_id");
		groupId = object.optInt("group_id");
	}

	@Override
	public JSONObject serializeToJson() throws JSONException {
		return new JSONObject()
				.put("file", file.toString())
				.put("photo", photo.serializeToJson())
				.put("delete_on_send", deleteOnSend)
				.put("album_id", albumId)
				.put("group_id", groupId);
	}

	public PendingPhotoAttachment(Uri file) {
		this.file = file;
		photo = new Photo(file);
	}

	/**
	 * Each setter returns this so calls chain, e.g. new
	 * PendingPhotoAttachment(uri).withPeerId(5).deleteOnSend().
	 */
	public PendingPhotoAttachment deleteOnSend() {
		deleteOnSend = true;
		return this;
	}

	public PendingPhotoAttachment withPeerId(int peerId) {
		this.peerId = peerId;
		return this;
	}

	public PendingPhotoAttachment withAlbumId(int albumId) {
		this.albumId = albumId;
		return this;
	}

	@Override
	public String getUploadServer(int groupId) throws JSONException, VKAPIException, IOException {
		this.groupId = groupId;
		// peerId takes priority over albumId: with peerId 5 and albumId 3 the messages server is
		// used, and only when both are zero does the wall server apply.
		if (peerId != 0) {
			return new PhotosGetMessagesUploadServer(peerId).execSync();
		} else if (albumId != 0) {
			return new PhotosGetUploadServer(albumId, groupId).execSync();
		} else {
			return new PhotosGetWallUploadServer().execSync();
		}
	}

	@Override
	public PhotoAttachment createFullAttachment(JSONObject object) throws JSONException, IOException, VKAPIException {
		// The local file is removed before the save request, so it is gone even if saving then
		// throws; Uploader calls this only after the file body has been posted.
		if (deleteOnSend) new File(file.getPath()).delete();
		// The branch order matches getUploadServer, so the save call fits the server that received
		// the file.
		if (peerId != 0) {
			Photo photo = new PhotosSaveMessagesPhoto(object.optString("server"), object.optString("photo"), object.optString("hash"))
					.execSync();
			return new PhotoAttachment(photo);
		} else if (albumId != 0) {
			// The album upload reply carries its file data under "photos_list" rather than
			// "photo", and the first saved photo of the returned list is used.
			Photo photo = new PhotosSave(albumId, groupId, object.optString("server"), object.optString("photos_list"),
					object.optString("hash"), 0, 0, "").execSync().get(0);
			return new PhotoAttachment(photo);
		} else {
			Photo photo = new PhotosSaveWallPhoto(object.optString("server"), object.optString("photo"), object.optString("hash"))
					.execSync();
			return new PhotoAttachment(photo);
		}
	}

	@Override
	public String getJsonType() {
		return "pending_photo";
	}

	@Override
	public String getContentType() {
		return "image/jpeg";
	}

	@Override
	public String getFilePath() {
		// Uploader sends this as the multipart file name, while getFileName gives the form field
		// name.
		return "temp.jpg";
	}

	@Override
	public Uri getFile() {
		return file;
	}

	@Override
	public CharSequence getPanelTitle() {
		return SVApp.instance.getString(R.string.photo);
	}

	@Override
	public CharSequence getPanelSubtitle() {
		return null;
	}

	@Override
	public String imSerialize() {
		return null;
	}

	@Override
	public String getFileName() {
		return "photo";
	}

	@Override
	public void onAttachmentRemoved() {
		// Removing the attachment deletes the local file only when it was flagged for deletion.
		if (deleteOnSend) {
			new File(file.getPath()).delete();
		}
	}

	/**
	 * Must read in the same order writeToParcel writes: file, photo, peerId, albumId, deleteOnSend.
	 */
	protected PendingPhotoAttachment(Parcel in) {
		file = in.readParcelable(Uri.class.getClassLoader());
		photo = in.readParcelable(Photo.class.getClassLoader());
		peerId = in.readInt();
		albumId = in.readInt();
		deleteOnSend = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(file, flags);
		dest.writeParcelable(photo, flags);
		dest.writeInt(peerId);
		dest.writeInt(albumId);
		// The boolean travels as one byte, 1 or 0, which the Parcel constructor turns back by
		// comparing with 0.
		dest.writeByte((byte) (deleteOnSend ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PendingPhotoAttachment> CREATOR = new Parcelable.Creator<PendingPhotoAttachment>() {
		@Override
		public PendingPhotoAttachment createFromParcel(Parcel in) {
			return new PendingPhotoAttachment(in);
		}

		@Override
		public PendingPhotoAttachment[] newArray(int size) {
			return new PendingPhotoAttachment[size];
		}
	};
}
