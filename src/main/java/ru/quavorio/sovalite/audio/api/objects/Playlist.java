/*
 * Holds one playlist or album parsed from a JSON object, or a locally built virtual playlist for
 * cached audio, and moves it through Parcels. The JSON constructor fills ids, counts and
 * timestamps directly, collects genres and artists from nested arrays, and reads the source
 * playlist's ids when an "original" object is present. createCached builds a playlist flagged
 * isVirtualCached that belongs to the current account and takes its title from a string resource.
 * writeToParcel and the Parcel constructor must list fields in the same order.
 */
package ru.quavorio.sovalite.audio.api.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.auth.AccountsManager;

public class Playlist implements Parcelable {
    /**
     * origOwnerId, origPlaylistId and origAccessKey are set only when the JSON has an "original"
     * object; otherwise they stay 0, 0 and null.
     */
    public int id, ownerId, origOwnerId, origPlaylistId;
    public String title, description, cover, mainArtist, accessKey, origAccessKey, albumType;
    public List<Genre> genres = new ArrayList<>();
    public List<Artist> artists = new ArrayList<>();
    public int trackCount;
    public boolean isFollowng;
    public int followers, plays, year;
    public long createTime, updateTime;
    public Type type;
    public boolean isVirtualCached;

    public enum Type {
        PLAYLIST,
        ALBUM
    }

    public Playlist() {
    }

    public Playlist(JSONObject playlist) {
        id = playlist.optInt("id");
        ownerId = playlist.optInt("owner_id");
        // The numeric JSON "type" is used directly as an index into Type: 0 or a missing key gives
        // PLAYLIST, 1 gives ALBUM, and any other value throws ArrayIndexOutOfBoundsException.
        type = Type.values()[playlist.optInt("type")];
        title = playlist.optString("title");
        description = playlist.optString("description");
        if (playlist.has("genres")) {
            JSONArray genres = playlist.optJSONArray("genres");
            for (int i = 0; i < genres.length(); i++) {
                this.genres.add(new Genre(genres.optJSONObject(i)));
            }
        }
        trackCount = playlist.optInt("count");
        isFollowng = playlist.optBoolean("is_following");
        followers = playlist.optInt("followers");
        plays = playlist.optInt("plays");
        createTime = playlist.optLong("create_time");
        updateTime = playlist.optLong("update_time");
        year = playlist.optInt("year");
        if (playlist.has("original")) {
            JSONObject original = playlist.optJSONObject("original");
            origOwnerId = original.optInt("owner_id");
            origPlaylistId = original.optInt("playlist_id");
            origAccessKey = original.optString("access_key");
        }
        // cover holds the photo_600 string of the photo object and stays null when there is no
        // "photo" key.
        if (playlist.has("photo")) {
            cover = playlist.optJSONObject("photo").optString("photo_600");
        }
        accessKey = playlist.optString("access_key");
        // mainArtist starts as the plain main_artist string and is replaced below whenever an
        // artists or main_artists array yields at least one Artist.
        mainArtist = playlist.optString("main_artist");
        if (playlist.has("artists")) {
            JSONArray artists = playlist.optJSONArray("artists");
            for (int i = 0; i < artists.length(); i++) {
                this.artists.add(new Artist(artists.optJSONObject(i)));
            }
            if (!this.artists.isEmpty()) mainArtist = this.artists.get(0).name;
        }
        // main_artists entries are appended after any artists entries in the same list, so
        // mainArtist ends up as the first artist overall. If "artists" had an entry, that entry
        // keeps index 0 and its name wins.
        if (playlist.has("main_artists")) {
            JSONArray artists = playlist.optJSONArray("main_artists");
            for (int i = 0; i < artists.length(); i++) {
                this.artists.add(new Artist(artists.optJSONObject(i)));
            }
            if (!this.artists.isEmpty()) mainArtist = this.artists.get(0).name;
        }
        albumType = playlist.optString("album_type");
    }

    /**
     * Builds the virtual playlist for cached tracks. With id -1 and an empty accessKey, getId
     * returns for example "7_-1" for account 7. It needs SVApp.instance and the current account id
     * to be available when called.
     */
    public static Playlist createCached() {
        Playlist playlist = new Playlist();
        playlist.isVirtualCached = true;
        playlist.ownerId = AccountsManager.getCurrentId();
        playlist.id = -1;
        playlist.title = SVApp.instance.getString(R.string.cached_audio);
        playlist.mainArtist = "";
        playlist.description = "";
        playlist.accessKey = "";
        playlist.type = Type.PLAYLIST;
        return playlist;
    }

    /**
     * Uses the same format as MusicTrack.getId. accessKey must be non-null, which optString in the
     * JSON constructor and the empty string set in createCached both provide.
     */
    public String getId() {
        return ownerId + "_" + id + (accessKey.isEmpty() ? "" : "_" + accessKey);
    }

    /**
     * Must mirror writeToParcel's order. type is read as an ordinal, so reordering Type
     * breaks parcels written earlier.
     */
    protected Playlist(Parcel in) {
        id = in.readInt();
        ownerId = in.readInt();
        title = in.readString();
        description = in.readString();
        genres = in.createTypedArrayList(Genre.CREATOR);
        trackCount = in.readInt();
        isFollowng = in.readByte() != 0;
        followers = in.readInt();
        plays = in.readInt();
        createTime = in.readLong();
        updateTime = in.readLong();
        year = in.readInt();
        origOwnerId = in.readInt();
        origPlaylistId = in.readInt();
        accessKey = in.readString();
        origAccessKey = in.readString();
        cover = in.readString();
        mainArtist = in.readString();
        artists = in.createTypedArrayList(Artist.CREATOR);
        albumType = in.readString();
        type = Type.values()[in.readInt()];
        isVirtualCached = in.readByte() != 0;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeString(title);
        dest.writeString(description);
        // Lists are written with writeTypedList and rebuilt with createTypedArrayList through each
        // element's CREATOR, so Genre and Artist must write and read themselves symmetrically.
        dest.writeTypedList(genres);
        dest.writeInt(trackCount);
        dest.writeByte((byte) (isFollowng ? 1 : 0));
        dest.writeInt(followers);
        dest.writeInt(plays);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(year);
        dest.writeInt(origOwnerId);
        dest.writeInt(origPlaylistId);
        dest.writeString(accessKey);
        dest.writeString(origAccessKey);
        dest.writeString(cover);
        dest.writeString(mainArtist);
        dest.writeTypedList(artists);
        dest.writeString(albumType);
        dest.writeInt(type.ordinal());
        // isVirtualCached travels through the parcel, so the cached-audio playlist can still be
        // told apart from server playlists on the receiving side.
        dest.writeByte((byte) (isVirtualCached ? 1 : 0));
    }
}
