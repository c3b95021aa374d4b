/*
 * Turns one catalog section object from a JSON response into a CatalogItem, where the section type
 * decides which lists get filled, and carries it between components as a Parcelable. The JSON
 * constructor first reads the shared id, title, subtitle and count fields. It then switches on the
 * "type" string: the audio-bearing types fill audios with MusicTrack entries, "playlists" fills
 * playlists, and "artist" also builds an Artist. Any other type becomes UNKNOWN and is logged. The
 * Parcel constructor and writeToParcel must keep the same field order, because fields are read
 * back by position.
 */
package ru.quavorio.sovalite.audio.api.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.utils.debugging.Logger;

public class CatalogItem implements Parcelable {

    /**
     * SUGGESTIONS and CUSTOM_IMAGE_SMALL are never chosen by the JSON constructor; every unmatched
     * type string maps to UNKNOWN.
     */
    public enum CatalogSection {
        SUGGESTIONS,
        PLAYLISTS,
        AUDIOS_LIST,
        CUSTOM_IMAGE_SMALL,
        AUDIOS,
        AUDIOS_SPECIAL,
        ARTIST,
        UNKNOWN
    }

    public CatalogSection type;
    /**
     * Both lists start empty, so after JSON parsing a section that fills only one of them still
     * leaves the other non-null.
     */
    public List<Playlist> playlists = new ArrayList<>();
    public List<MusicTrack> audios = new ArrayList<>();
    public String title, subtitle;
    public int count;
    public String id;
    public Artist artist;

    public CatalogItem(JSONObject entry) {
        id = entry.optString("id");
        title = entry.optString("title");
        subtitle = entry.optString("subtitle");
        count = entry.optInt("count");
        // The four audio-bearing types each read the same "audios" array into audios, and only the
        // enum value differs between them; "artist" also parses a nested "artist" object before
        // reading its tracks.
        switch (entry.optString("type")) {
            case "audios_list":
                type = CatalogSection.AUDIOS_LIST;
                JSONArray audios = entry.optJSONArray("audios");
                for (int j = 0; j < audios.length(); j++) {
                    this.audios.add(new MusicTrack(audios.optJSONObject(j)));
                }
                break;
            case "playlists":
                type = CatalogSection.PLAYLISTS;
                JSONArray playlists = entry.optJSONArray("playlists");
                for (int j = 0; j < playlists.length(); j++) {
                    this.playlists.add(new Playlist(playlists.optJSONObject(j)));
                }
                break;
            case "audios":
                type = CatalogSection.AUDIOS;
                JSONArray audios1 = entry.optJSONArray("audios");
                for (int j = 0; j < audios1.length(); j++) {
                    this.audios.add(new MusicTrack(audios1.optJSONObject(j)));
                }
                break;
            case "audios_special":
                type = CatalogSection.AUDIOS_SPECIAL;
                JSONArray audios2 = entry.optJSONArray("audios");
                for (int j = 0; j < audios2.length(); j++) {
                    this.audios.add(new MusicTrack(audios2.optJSONObject(j)));
                }
                break;
            case "artist":
                type = CatalogSection.ARTIST;
                artist = new Artist(entry.optJSONObject("artist"));
                JSONArray audios3 = entry.optJSONArray("audios");
                for (int j = 0; j < audios3.length(); j++) {
                    this.audios.add(new MusicTrack(audios3.optJSONObject(j)));
                }
                break;
            // Unrecognised types leave both lists empty and artist null, and the whole raw entry
            // is written to the debug log.
            default:
                type = CatalogSection.UNKNOWN;
                Logger.d("sovalite-unknown-catalog", entry.toString());
        }
    }

    protected CatalogItem(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        count = in.readInt();
        id = in.readString();
        playlists = in.createTypedArrayList(Playlist.CREATOR);
        audios = in.createTypedArrayList(MusicTrack.CREATOR);
        artist = in.readParcelable(Artist.class.getClassLoader());
        String typeName = in.readString();
        // The enum is stored by its name rather than its ordinal, so adding or reordering
        // CatalogSection constants does not shift older parcels; a stored name that no longer
        // exists makes valueOf throw IllegalArgumentException.
        type = typeName == null ? null : CatalogSection.valueOf(typeName);
    }

    public static final Creator<CatalogItem> CREATOR = new Creator<CatalogItem>() {
        @Override
        public CatalogItem createFromParcel(Parcel in) {
            return new CatalogItem(in);
        }

        @Override
        public CatalogItem[] newArray(int size) {
            return new CatalogItem[size];
        }
    };

    public String getId() {
        return id;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(count);
        dest.writeString(id);
        dest.writeTypedList(playlists);
        dest.writeTypedList(audios);
        dest.writeParcelable(artist, flags);
        // Written last to match the read order; a null type goes out as a null string and comes
        // back as null.
        dest.writeString(type == null ? null : type.name());
    }
}
