/*
 * A section is filled either from an API JSON entry or from a Parcel. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and the enum travels as its ordinal.
 * Appending to SectionType is harmless, but reordering it changes both view types and parcelled
 * values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One music catalog section built from an API entry. Its type decides what gets filled: audios for
 * the audio kinds and for artist, playlists for "playlists"; the other list stays empty. The order
 * of SectionType matters: screens use its ordinal as the view type.
 */
public class AudioItem implements Parcelable {

    /**
     * A parcel stores the ordinal, so reordering these constants breaks existing parcels.
     */
    public enum SectionType {
        SUGGESTIONS,
        PLAYLISTS,
        AUDIOS_LIST,
        AUDIOS,
        TOP_AUDIOS,
        AUDIOS_SPECIAL,
        ARTIST,
        UNKNOWN
    }

    public SectionType type;
    public List<Playlist> playlists = new ArrayList<>();
    public List<Audio> audios = new ArrayList<>();
    public String title, subtitle;
    public int count;
    public String id;
    public Artist artist;

    public AudioItem(JSONObject entry) {
        // The opt getters give "" or 0 for missing keys. A missing "type" therefore falls to the
        // default branch.
        id = entry.optString("id");
        title = entry.optString("title");
        subtitle = entry.optString("subtitle");
        count = entry.optInt("count");
        // For an unknown type the entry is logged whole and both lists stay empty.
        switch (entry.optString("type")) {
            case "suggestions":
                type = SectionType.SUGGESTIONS;
                break;
            case "playlists":
                type = SectionType.PLAYLISTS;
                break;
            case "audios_list":
                type = SectionType.AUDIOS_LIST;
                break;
            case "audios":
                type = SectionType.AUDIOS;
                break;
            case "top_audios":
                type = SectionType.TOP_AUDIOS;
                break;
            case "audios_special":
                type = SectionType.AUDIOS_SPECIAL;
                break;
            case "artist":
                type = SectionType.ARTIST;
                // Only artist sections set artist; for every other type it stays null.
                artist = new Artist(entry.optJSONObject("artist"));
                break;
            default:
                type = SectionType.UNKNOWN;
                Logger.log("sovalite-unknown-catalog", entry.toString());
        }
        // Only PLAYLISTS reads "playlists". Every other known type except SUGGESTIONS, ARTIST
        // included, reads "audios". SUGGESTIONS and UNKNOWN read neither.
        if (type == SectionType.PLAYLISTS) {
            JSONArray items = entry.optJSONArray("playlists");
            // A missing array leaves the list empty rather than failing.
            for (int j = 0; items != null && j < items.length(); j++)
                playlists.add(new Playlist(items.optJSONObject(j)));
        } else if (type != SectionType.UNKNOWN && type != SectionType.SUGGESTIONS) {
            JSONArray items = entry.optJSONArray("audios");
            for (int j = 0; items != null && j < items.length(); j++)
                audios.add(new Audio(items.optJSONObject(j)));
        }
    }

    protected AudioItem(Parcel in) {
        // The saved ordinal is mapped back through the current enum order.
        type = SectionType.values()[in.readInt()];
        title = in.readString();
        subtitle = in.readString();
        count = in.readInt();
        id = in.readString();
        // Both lists are always written, possibly empty, so both are read back in the same order.
        playlists = in.createTypedArrayList(Playlist.CREATOR);
        audios = in.createTypedArrayList(Audio.CREATOR);
        // artist may have been written as null, and readParcelable then returns null.
        artist = in.readParcelable(Artist.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order of the Parcel constructor.
        dest.writeInt(type.ordinal());
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(count);
        dest.writeString(id);
        dest.writeTypedList(playlists);
        dest.writeTypedList(audios);
        dest.writeParcelable(artist, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
