/*
 * Builds an artist from JSON, keeping one photo url out of its list of sizes. It is carried across
 * Parcels as three strings.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An artist of a track, playlist or catalog section: {"id", "name", "photo": [{url, width}...]}.
 * The photo is the url of the widest size, or null when there is none.
 */
public class Artist implements Parcelable {
    public String id;
    public String name;
    public String photo;

    public Artist(JSONObject o) {
        id = o.optString("id");
        name = o.optString("name");
        JSONArray sizes = o.optJSONArray("photo");
        if (sizes != null) {
            // Starting at -1 lets even a width-0 or missing-width entry win. Only a strictly wider
            // size replaces the url, so widths 100, 200, 200 keep the second entry's url.
            int width = -1;
            for (int i = 0; i < sizes.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject size = sizes.optJSONObject(i);
                if (size != null && size.optInt("width") > width) {
                    width = size.optInt("width");
                    photo = size.optString("url");
                }
            }
        }
    }

    /**
     * Reads in the exact order writeToParcel writes, so one can't change without the other.
     */
    protected Artist(Parcel in) {
        id = in.readString();
        name = in.readString();
        photo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
