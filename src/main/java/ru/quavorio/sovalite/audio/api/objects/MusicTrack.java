/*
 * Holds one audio track parsed from a JSON object and converts it back to JSON with
 * serializeToJson, or to and from a Parcel. The JSON constructor and serializeToJson use the same
 * keys, including the nested album.thumb.photo_600 cover path, so a serialized track can be fed
 * back into the constructor. The restriction code is mapped to MusicRestriction on input and back
 * to a number on output. getId joins owner, id and access key into one string key.
 */
package ru.quavorio.sovalite.audio.api.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicTrack implements Parcelable {
    public int id, ownerId, duration;
    public String artist, title, cover;
    public Uri cacheUri;
    public long date;
    public String url;
    public boolean hq, licensed, explicit, flex;
    public String accessKey;
    public MusicRestriction restriction;
    public boolean cached;

    public enum MusicRestriction {
        NO_RESTRICTION,
        SUBSCRIPTION,
        UNKNOWN
    }

    public MusicTrack() {
    }

    public MusicTrack(JSONObject track) {
        id = track.optInt("id");
        ownerId = track.optInt("owner_id");
        artist = track.optString("artist");
        title = track.optString("title");
        duration = track.optInt("duration");
        date = track.optInt("date");
        url = track.optString("url");
        licensed = track.optBoolean("is_licensed");
        hq = track.optBoolean("is_hq");
        // optString returns an empty string for a missing key, so accessKey is non-null after JSON
        // parsing; getId calls isEmpty on it.
        accessKey = track.optString("access_key");
        explicit = track.optBoolean("is_explicit");
        // cover stays null unless both album and its thumb exist, and serializeToJson then leaves
        // out album entirely.
        if (track.optJSONObject("album") != null) {
            JSONObject album = track.optJSONObject("album");
            if (album.has("thumb")) {
                cover = album.optJSONObject("thumb").optString("photo_600");
            }
        }
        // A missing content_restricted reads as 0 and so counts as NO_RESTRICTION; any code other
        // than 0 or 3, for example 1, becomes UNKNOWN.
        switch (track.optInt("content_restricted")) {
            case 0:
                restriction = MusicRestriction.NO_RESTRICTION;
                break;
            case 3:
                restriction = MusicRestriction.SUBSCRIPTION;
                break;
            default:
                restriction = MusicRestriction.UNKNOWN;
        }
    }

    public JSONObject serializeToJson() throws JSONException {
        JSONObject cover = null;
        if (this.cover != null) {
            cover = new JSONObject();
            cover.put("thumb", new JSONObject()
                    .put("photo_600", this.cover));
        }
        // Only SUBSCRIPTION is written as 3, while NO_RESTRICTION and UNKNOWN are both written as
        // 0, so an UNKNOWN track reparsed from this JSON comes back as NO_RESTRICTION. putOpt
        // skips the album key when cover is null.
        return new JSONObject()
                .put("id", id)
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
                .put("content_restricted", restriction == MusicRestriction.SUBSCRIPTION ? 3 : 0)
                .putOpt("album", cover);
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. restriction is stored as its
     * ordinal and used as an index into values(), so the MusicRestriction constants must keep
     * their order.
     */
    protected MusicTrack(Parcel in) {
        id = in.readInt();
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
        cover = in.readString();
        restriction = MusicRestriction.values()[in.readInt()];
        flex = in.readByte() != 0;
    }

    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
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
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeLong(date);
        dest.writeString(url);
        dest.writeByte((byte) (hq ? 1 : 0));
        dest.writeByte((byte) (licensed ? 1 : 0));
        dest.writeByte((byte) (explicit ? 1 : 0));
        dest.writeString(accessKey);
        dest.writeString(cover);
        dest.writeInt(restriction.ordinal());
        dest.writeInt((byte) (flex ? 1 : 0));
    }

    public String getId() {
        // Example: ownerId 5, id 12 and accessKey "abc" give "5_12_abc", while an empty accessKey
        // gives "5_12".
        return ownerId + "_" + id + (accessKey.isEmpty() ? "" : "_" + accessKey);
    }
}
