/*
 * Holds one audio track's metadata, builds it from an API JSON object, writes a reduced JSON form
 * back out, and moves it across Android Parcels. The JSON constructor fills the base fields first,
 * then the album (a Playlist plus a thumbnail address), the restriction level, podcast data with a
 * cover Photo and formatted description, and the main artists. toJson writes only the base fields
 * and the thumbnail, so a track rebuilt from that JSON has no podcast data or artists, and its
 * restriction reads as NO_RESTRICTION because content_restricted is absent. The Parcel constructor
 * must read values in exactly the order writeToParcel writes them.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;

public class Audio implements Parcelable {
    /**
     * Cache of duration in milliseconds, where -1 means not yet computed; it is not parceled, so
     * an unparceled copy computes it again, and once set it no longer follows later changes to
     * duration.
     */
    private long durationMs = -1;
    public int audioId, ownerId;
    public int duration;
    public long date;
    public String title;
    public String artist;
    public String url;
    /**
     * Not set by the JSON constructor and not written by toJson, so it survives only Parcel round
     * trips.
     */
    public Uri uri;
    public String accessKey;
    public boolean hq, licensed, explicit;
    /**
     * extraFlag and flagO, like uri, are never read from JSON here and travel only through
     * Parcels.
     */
    public boolean extraFlag;
    public boolean flagO;
    public boolean podcast;
    public boolean favorite;
    public Photo cover;
    public String description;
    public String post;
    public String thumbUrl;
    /**
     * Not parceled; the Parcel constructor rebuilds it from description when podcast is set.
     */
    public CharSequence formattedDescription;
    public Playlist album;
    /**
     * Starts as an empty list; it is replaced by a PagedList when the JSON has main_artists, and
     * by a fresh typed list when unparceled.
     */
    public List<Artist> mainArtists = new ArrayList<>();
    public Restriction restriction;

    /**
     * Leaves every field at its default, so strings, restriction, album and cover stay null.
     */
    public Audio() {
    }

    public enum Restriction {
        NO_RESTRICTION, // content_restricted: 0
        SUBSCRIPTION, // content_restricted: 3
        UNKNOWN; // anything else
    }

    /**
     * The opt getters give 0, false or an empty string for missing keys, so after this constructor
     * accessKey, title and url are never null.
     */
    public Audio(JSONObject o) {
        audioId = o.optInt("id");
        ownerId = o.optInt("owner_id");
        artist = o.optString("artist");
        title = o.optString("title");
        duration = o.optInt("duration");
        date = o.optInt("date");
        url = o.optString("url");
        licensed = o.optBoolean("is_licensed");
        hq = o.optBoolean("is_hq");
        accessKey = o.optString("access_key");
        explicit = o.optBoolean("is_explicit");
        if (o.optJSONObject("album") != null) {
            JSONObject album = o.optJSONObject("album");
            // The album thumbnail is taken from thumb.photo_600; a podcast entry below overwrites
            // thumbUrl with its cover.
            if (album.has("thumb"))
                thumbUrl = album.optJSONObject("thumb").optString("photo_600");
            this.album = new Playlist(album);
        }
        // A missing content_restricted reads as 0 and gives NO_RESTRICTION; a value such as 1
        // gives UNKNOWN.
        int cr = o.optInt("content_restricted");
        if (cr == 0)
            restriction = Restriction.NO_RESTRICTION;
        else if (cr == 3)
            restriction = Restriction.SUBSCRIPTION;
        else
            restriction = Restriction.UNKNOWN;

        if (o.has("podcast_info")) {
            podcast = true;
            JSONObject podcastInfo = o.optJSONObject("podcast_info");
            // Requires podcast_info to hold a cover object with sizes; thumbUrl then becomes the
            // address of the widest size.
            cover = new Photo().addSizes(podcastInfo.optJSONObject("cover").optJSONArray("sizes"));
            thumbUrl = cover.getWidest().url;
            favorite = podcastInfo.optBoolean("is_favorite");
            post = podcastInfo.optString("post");
            description = podcastInfo.optString("description");
            formattedDescription = TextFormatter.format(description, 5);
        }
        if (o.has("main_artists"))
            mainArtists = new PagedList<>(o.optJSONArray("main_artists"), Artist.class);
    }

    /**
     * putOpt skips null values, so when thumbUrl is null the album key is left out; otherwise the
     * thumbnail is nested as album.thumb.photo_600, the same path the JSON constructor reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject album = null;
        if (thumbUrl != null)
            album = new JSONObject().put("thumb", new JSONObject().put("photo_600", thumbUrl));
        return new JSONObject()
                .put("id", audioId)
                .put("owner_id", ownerId)
                .put("artist", artist)
                .put("title", title)
                .put("duration", duration)
                .put("date", date)
                .put("url", url)
                .put("is_licensed", licensed)
                .put("is_hq", hq)
                .put("access_key", accessKey)
                .put("is_explicit", explicit)
                .putOpt("album", album);
    }

    /**
     * Example: ownerId 5, audioId 7 and accessKey ab give 5_7_ab; an empty accessKey gives 5_7.
     */
    public String getUniqueKey() {
        return ownerId + "_" + audioId + (accessKey.isEmpty() ? "" : "_" + accessKey);
    }

    public long getDurationMs() {
        if (durationMs == -1)
            durationMs = duration * 1000L;
        return durationMs;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; any change to one side must be
     * mirrored on the other or later fields are read from the wrong bytes.
     */
    protected Audio(Parcel in) {
        audioId = in.readInt();
        ownerId = in.readInt();
        title = in.readString();
        artist = in.readString();
        duration = in.readInt();
        date = in.readLong();
        url = in.readString();
        hq = in.readByte() != 0;
        licensed = in.readByte() != 0;
        explicit = in.readByte() != 0;
        accessKey = in.readString();
        extraFlag = in.readByte() != 0;
        uri = in.readParcelable(Uri.class.getClassLoader());
        flagO = in.readByte() != 0;
        podcast = in.readByte() != 0;
        favorite = in.readByte() != 0;
        cover = in.readParcelable(Photo.class.getClassLoader());
        description = in.readString();
        post = in.readString();
        thumbUrl = in.readString();
        // The enum is read back as a Serializable and cast; a null written value comes back as
        // null.
        restriction = (Restriction) in.readSerializable();
        album = in.readParcelable(Playlist.class.getClassLoader());
        mainArtists = in.createTypedArrayList(Artist.CREATOR);
        // The formatted text is built again from the description, as in the JSON constructor.
        if (podcast)
            formattedDescription = TextFormatter.format(description, 5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * durationMs and formattedDescription are not written; both are derived again on the reading
     * side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(audioId);
        dest.writeInt(ownerId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeLong(date);
        dest.writeString(url);
        dest.writeByte((byte) (hq ? 1 : 0));
        dest.writeByte((byte) (licensed ? 1 : 0));
        dest.writeByte((byte) (explicit ? 1 : 0));
        dest.writeString(accessKey);
        dest.writeByte((byte) (extraFlag ? 1 : 0));
        dest.writeParcelable(uri, flags);
        dest.writeByte((byte) (flagO ? 1 : 0));
        dest.writeByte((byte) (podcast ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeParcelable(cover, flags);
        dest.writeString(description);
        dest.writeString(post);
        dest.writeString(thumbUrl);
        dest.writeSerializable(restriction);
        dest.writeParcelable(album, flags);
        dest.writeTypedList(mainArtists);
    }

    /**
     * Compares only owner and audio ids, so copies with different access keys or metadata still
     * count as the same track.
     */
    public boolean isSameTrack(Audio track) {
        return track.audioId == audioId && track.ownerId == ownerId;
    }

    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
