/*
 * Holds a genre's id and name, built from JSON or from a Parcel; the Parcel constructor reads the
 * id then the name, the order writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Genre implements Parcelable {

    public int genreId;
    public String genreName;

    /**
     * Missing keys give an id of 0 and an empty name rather than null.
     */
    public Genre(JSONObject o) {
        genreId = o.optInt("id");
        genreName = o.optString("name");
    }

    protected Genre(Parcel in) {
        genreId = in.readInt();
        genreName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(genreId);
        dest.writeString(genreName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
