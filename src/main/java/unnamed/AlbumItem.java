/*
 * Holds one video album, filled either from an API JSON object or from a Parcel and written back
 * to a Parcel so it can pass between Android components. writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;

public class AlbumItem implements Parcelable {
    public int id;
    public int ownerId;

    public String title;

    public Photo image;

    public boolean system;

    public int videoCount;
    public long updatedTime;

    public AlbumItem(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        title = o.optString("title");
        // An "image" key creates a Photo; without one, image stays null, and writeParcelable and
        // readParcelable carry that null through the Parcel.
        if (o.has("image")) {
            image = new Photo().addSizes(o.optJSONArray("image"));
        }
        // Only the value 1 marks a system album; 0, any other number or a missing key gives false.
        system = o.optInt("is_system") == 1;
        updatedTime = o.optLong("updated_time");
        videoCount = o.optInt("count");
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, ownerId, videoCount, updatedTime,
     * system byte, image, title. Changing one side without the other shifts every later field.
     */
    protected AlbumItem(Parcel in) {
        id = in.readInt();
        ownerId = in.readInt();
        videoCount = in.readInt();
        updatedTime = in.readLong();
        system = in.readByte() != 0;
        image = in.readParcelable(Photo.class.getClassLoader());
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeInt(videoCount);
        dest.writeLong(updatedTime);
        dest.writeByte((byte) (system ? 1 : 0));
        dest.writeParcelable(image, flags);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
        @Override
        public AlbumItem createFromParcel(Parcel in) {
            return new AlbumItem(in);
        }

        @Override
        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };
}
