/*
 * Holds a music playlist or album. It can be built from an API JSON object, created blank for a
 * new playlist owned by the current account, or passed through Parcels. The JSON constructor reads
 * the base fields, genres, the original playlist reference, the photo and the artists; the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. type is stored as
 * an enum ordinal in both JSON and Parcel form, so the order of PlaylistType is part of both
 * formats.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class Playlist implements Parcelable {

    /**
     * Both lists start empty, so they are non-null even when the JSON has no genres or artists.
     */
    public List<Genre> genres = new ArrayList<>();
    public List<Artist> artists = new ArrayList<>();
    public int ownerId;
    public int playlistId;
    /**
     * The three original fields stay at 0 or null unless the JSON has an original object.
     */
    public int originalOwnerId;
    public int originalPlaylistId;
    public String title;
    public String description;
    public String accessKey;
    public String originalAccessKey;
    public String photoUrl;
    public String mainArtist;
    public String albumType;
    public PlaylistType type;
    public boolean following;
    public int followers;
    public int plays;
    public int count;
    public long createTime;
    public long updateTime;
    public int year;
    /**
     * Set only by createEmpty and not parceled, so an unparceled copy always has isNew false.
     */
    public boolean isNew;

    public Playlist(JSONObject object) {
        playlistId = object.optInt("id");
        ownerId = object.optInt("owner_id");
        // A type of 0 gives PLAYLIST and 1 gives ALBUM; a missing type reads as 0, and any other
        // number throws ArrayIndexOutOfBoundsException.
        type = PlaylistType.values()[object.optInt("type")];
        title = object.optString("title");
        description = object.optString("description");
        if (object.has("genres")) {
            JSONArray genresArray = object.optJSONArray("genres");
            // Each genre entry is read with optJSONObject, so the array must hold objects.
            for (int i = 0; i < genresArray.length(); i++) {
                genres.add(new Genre(genresArray.optJSONObject(i)));
            }
        }
        count = object.optInt("count");
        following = object.optBoolean("is_following");
        followers = object.optInt("followers");
        plays = object.optInt("plays");
        createTime = object.optLong("create_time");
        updateTime = object.optLong("update_time");
        year = object.optInt("year");
        if (object.has("original")) {
            JSONObject original = object.optJSONObject("original");
            originalOwnerId = original.optInt("owner_id");
            originalPlaylistId = original.optInt("playlist_id");
            originalAccessKey = original.optString("access_key");
        }
        // photoUrl stays null when there is no photo object.
        if (object.has("photo")) photoUrl = object.optJSONObject("photo")
                .optString("photo_600");
        accessKey = object.optString("access_key");
        // This value from main_artist is only a fallback; it is replaced below when an artists or
        // main_artists array yields at least one artist.
        mainArtist = object.optString("main_artist");
        // Entries from artists and main_artists are appended to the same list, and mainArtist
        // becomes the first entry's name. Example: artists [A] and main_artists [B] give the list
        // [A, B] and mainArtist A, since the second block still reads index 0.
        if (object.has("artists")) {
            JSONArray array = object.optJSONArray("artists");
            for (int i = 0; i < array.length(); i++) {
                artists.add(new Artist(array.optJSONObject(i)));
            }
            if (!artists.isEmpty()) mainArtist = artists.get(0).name;
        }
        if (object.has("main_artists")) {
            JSONArray array = object.optJSONArray("main_artists");
            for (int i = 0; i < array.length(); i++) {
                artists.add(new Artist(array.optJSONObject(i)));
            }
            if (!artists.isEmpty()) mainArtist = artists.get(0).name;
        }
        albumType = object.optString("album_type");
    }

    /**
     * Leaves every field at its default, including a null type.
     */
    public Playlist() {
    }

    /**
     * Gives a blank playlist with the current account as owner and an id of -1; the empty strings
     * keep mainArtist and description non-null.
     */
    public static Playlist createEmpty() {
        Playlist list = new Playlist();
        list.isNew = true;
        list.ownerId = AccountManager.getCurrentId();
        list.playlistId = -1;
        list.title = SVApp.instance.getString(R.string.newPlaylist);
        list.mainArtist = "";
        list.description = "";
        list.type = PlaylistType.PLAYLIST;
        return list;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a change to one side must be
     * mirrored on the other.
     */
    protected Playlist(Parcel in) {
        playlistId = in.readInt();
        ownerId = in.readInt();
        title = in.readString();
        description = in.readString();
        genres = in.createTypedArrayList(Genre.CREATOR);
        count = in.readInt();
        following = in.readByte() != 0;
        followers = in.readInt();
        plays = in.readInt();
        createTime = in.readLong();
        updateTime = in.readLong();
        year = in.readInt();
        originalOwnerId = in.readInt();
        originalPlaylistId = in.readInt();
        accessKey = in.readString();
        originalAccessKey = in.readString();
        photoUrl = in.readString();
        mainArtist = in.readString();
        artists = in.createTypedArrayList(Artist.CREATOR);
        albumType = in.readString();
        // The ordinal written at the end of writeToParcel is mapped back to the enum constant.
        type = PlaylistType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playlistId);
        dest.writeInt(ownerId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(genres);
        dest.writeInt(count);
        dest.writeByte((byte) (following ? 1 : 0));
        dest.writeInt(followers);
        dest.writeInt(plays);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(year);
        dest.writeInt(originalOwnerId);
        dest.writeInt(originalPlaylistId);
        dest.writeString(accessKey);
        dest.writeString(originalAccessKey);
        dest.writeString(photoUrl);
        dest.writeString(mainArtist);
        dest.writeTypedList(artists);
        dest.writeString(albumType);
        // Writing an ordinal needs a non-null type, which the JSON constructor and createEmpty
        // always set.
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Declaration order matters: ordinals are read from JSON and from Parcels.
     */
    public enum PlaylistType {
        PLAYLIST, ALBUM
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
