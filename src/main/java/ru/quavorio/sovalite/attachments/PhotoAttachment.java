/*
 * Wraps a single Photo as an attachment. JSON reading and writing are handed to Photo itself, so
 * the attachment's JSON is the photo's own object.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class PhotoAttachment extends Attachment {
    /**
     * serializeToJson and imSerialize both dereference photo, so they need it to be non-null.
     */
    public Photo photo;

    public PhotoAttachment(Photo photo) {
        this.photo = photo;
    }

    /**
     * The whole JSON object is read as the photo, with no wrapping key around it.
     */
    public PhotoAttachment(JSONObject object) {
        photo = new Photo(object);
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        return photo.serializeToJson();
    }

    @Override
    public String getJsonType() {
        return "photo";
    }

    @Override
    public String imSerialize() {
        // Builds the compact photo reference from owner id, photo id and access key. For example,
        // ownerId 5, id 42 and accessKey abc give photo5_42_abc.
        return "photo" + photo.ownerId + "_" + photo.id + "_" + photo.accessKey;
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.photo);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    protected PhotoAttachment(Parcel in) {
        super(in);
        photo = in.readParcelable(Photo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(photo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoAttachment> CREATOR = new Parcelable.Creator<PhotoAttachment>() {
        @Override
        public PhotoAttachment createFromParcel(Parcel in) {
            return new PhotoAttachment(in);
        }

        @Override
        public PhotoAttachment[] newArray(int size) {
            return new PhotoAttachment[size];
        }
    };
}
