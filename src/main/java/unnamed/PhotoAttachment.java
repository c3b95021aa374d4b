/*
 * Wraps a Photo as an attachment, built directly, from a JSON object parsed as the photo itself,
 * or from a Parcel. The Photo carries all the data: getJson returns its toJson output, getKey
 * reads its owner, id and access key, and parceling writes it as one nested Parcelable.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class PhotoAttachment extends Attachment {
    public Photo photo;

    /**
     * photo should not be null, since getKey and getJson dereference it without a check.
     */
    public PhotoAttachment(Photo photo) {
        this.photo = photo;
    }

    /**
     * Fixes the type to "photo"; the whole object, not a nested field, is handed to Photo.
     */
    public PhotoAttachment(JSONObject o) {
        this("photo", o);
    }

    public PhotoAttachment(String type, JSONObject o) {
        super(type, o);
        photo = new Photo(o);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return photo.toJson();
    }

    protected PhotoAttachment(Parcel in) {
        super(in);
        photo = in.readParcelable(Photo.class.getClassLoader());
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.photo);
    }

    @Override
    public String getType() {
        return "photo";
    }

    @Override
    public String getKey() {
        // Owner 1, photo 42 and key "k" give "photo1_42_k"; without a key, "photo1_42".
        return "photo" + photo.ownerId + "_" + photo.photoId + (android.text.TextUtils.isEmpty(photo.accessKey) ? "" : "_" + photo.accessKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Photo goes into the parcel, and the parcel constructor reads it back with
        // Photo's class loader.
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
