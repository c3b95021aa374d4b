/*
 * Holds a photo waiting to be uploaded and chooses among three upload targets. A non-zero ownerId
 * sends it to the owner photo server; otherwise a non-zero albumId sends it to that album with the
 * group id; otherwise it goes to the profile photo server. saveUploadedPhoto repeats the same
 * choice, so ownerId and albumId must not change between requestUploadUrl and parseResult. Pending
 * state is kept as JSON and, in smaller form, in a Parcel.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class PhotoAttachment2 extends Attachment implements UploadableAttachment {
    public Uri uri;
    public Photo photo;
    public int uploadId;
    public boolean deleteOnSend;
    public int albumId;
    public int ownerId;
    private int groupId;
    /**
     * Class-wide counter. Each Uri-based instance takes the next value as uploadId, which is also
     * stored in photo.selectedIndex.
     */
    private static int idCounter = 0;

    public PhotoAttachment2(Uri uri) {
        this.uri = uri;
        photo = new Photo(uri);
        this.uploadId = idCounter++;
        photo.selectedIndex = uploadId;
    }

    public PhotoAttachment2 markDeleteOnSend() {
        this.deleteOnSend = true;
        return this;
    }

    public PhotoAttachment2 setAlbumId(int albumId) {
        this.albumId = albumId;
        return this;
    }

    @Override
    public void deleteTempFile() {
        // The local file is deleted only for instances marked with markDeleteOnSend or restored
        // with delete_on_send set to true.
        if (deleteOnSend)
            new File(uri.getPath()).delete();
    }

    public PhotoAttachment2(String type, JSONObject object) {
        super(type, object);
        uri = Uri.parse(object.optString("file"));
        // A stored, non-null "photo" object is used when present; otherwise the Photo is rebuilt
        // from the file Uri.
        if (object.has("photo") && (object.optJSONObject("photo") != null))
            photo = new Photo(object.optJSONObject("photo"));
        else photo = new Photo(uri);

        deleteOnSend = object.optBoolean("delete_on_send");
        albumId = object.optInt("album_id");
        groupId = object.optInt("group_id");
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // The fields are nested under the type key, giving
        // {"type":"pending_photo","pending_photo":{"file":…,"photo":…,"delete_on_send":…,"album_id":…,"group_id":…}}.
        return new JSONObject().put("type", getType()).put(getType(), new JSONObject().put("file", uri.toString())
                .put("photo", photo.toJson()).put("delete_on_send", deleteOnSend).put("album_id", albumId).put("group_id", groupId));
    }

    /**
     * Only uri, photo and ownerId travel through a Parcel. uploadId, deleteOnSend, albumId and
     * groupId come back at their defaults.
     */
    protected PhotoAttachment2(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        photo = in.readParcelable(Photo.class.getClassLoader());
        ownerId = in.readInt();
    }

    public static final Parcelable.Creator<PhotoAttachment2> CREATOR = new Parcelable.Creator<PhotoAttachment2>() {
        @Override
        public PhotoAttachment2 createFromParcel(Parcel in) {
            return new PhotoAttachment2(in);
        }

        @Override
        public PhotoAttachment2[] newArray(int size) {
            return new PhotoAttachment2[size];
        }
    };

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getFormField() {
        return "photo";
    }

    @Override
    public String getFileName() {
        return "temp.jpg";
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
    public String getType() {
        return "pending_photo";
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.photo);
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        // groupId is remembered because the album save in saveUploadedPhoto needs it.
        this.groupId = groupId;
        if (ownerId != 0)
            return new GetOwnerPhotoUploadServerRequest(ownerId).execSync();
        else if (albumId != 0)
            return new GetAlbumPhotoUploadServerRequest(albumId, groupId).execSync();
        else
            return new GetProfilePhotoUploadServerRequest().execSync();
    }

    @Override
    public PhotoAttachment parseResult(JSONObject result) throws IOException, JSONException {
        return saveUploadedPhoto(result);
    }

    public PhotoAttachment saveUploadedPhoto(JSONObject result) throws IOException, JSONException {
        if (ownerId != 0) {
            Photo p = new SaveOwnerPhotoRequest(result.optString("server"), result.optString("photo"), result.optString("hash")).execSync();
            return new PhotoAttachment(p);
        } else if (albumId != 0) {
            // The album save returns a list and only its first photo is kept. This path reads
            // "photos_list" from the upload reply, where the other two paths read "photo".
            Photo p = ((List<Photo>) new SaveAlbumPhotoRequest(albumId, groupId, result.optString("server"), result.optString("photos_list"), result.optString("hash"), 0, 0, "").execSync()).get(0);
            return new PhotoAttachment(p);
        } else {
            Photo p = new SaveProfilePhotoRequest(result.optString("server"), result.optString("photo"), result.optString("hash")).execSync();
            return new PhotoAttachment(p);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(uri, i);
        parcel.writeParcelable(photo, i);
        parcel.writeInt(ownerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getKey() {
        return null;
    }
}
