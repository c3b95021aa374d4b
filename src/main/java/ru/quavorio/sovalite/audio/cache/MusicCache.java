/*
 * Keeps a local SQLite record of audio tracks and of cover images, and builds the file paths where
 * track and cover files are stored. Track rows mirror MusicTrack fields: text is URL-encoded on
 * write and decoded on read, booleans are stored as 0 or 1, and the restriction is stored as its
 * enum ordinal. insertOrUpdate merges freshly loaded tracks into the table but keeps each cached
 * row's cache flag and cache Uri. deleteCache removes a track's file, then either drops its row or
 * clears its cache state, depending on whether the track belongs to the current account. Cover
 * rows map an image URL to a cached Uri, and every method is static and shares one helper-managed
 * database.
 */
package ru.quavorio.sovalite.audio.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.auth.AccountsManager;

public class MusicCache {

    private static final String MUSIC_DB = "music.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file, so
     * raising it makes the helper call onUpgrade on existing installs.
     */
    private static final int MUSIC_DB_VERSION = 1;

    private static final String TABLE_MUSIC = "music";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_OWNERID = "owner_id";
    private static final String COLUMN_ARTIST = "artist";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_LICENSED = "licensed";
    private static final String COLUMN_HQ = "hq";
    private static final String COLUMN_ACCESS_KEY = "access_key";
    private static final String COLUMN_EXPLICIT = "explicit";
    private static final String COLUMN_COVER = "cover";
    private static final String COLUMN_RESTRICTED = "content_restricted";
    private static final String COLUMN_CACHED = "is_cached";
    private static final String COLUMN_CACHE_URI = "cache_uri";

    private static final String TABLE_COVER_CACHE = "music_cover_cache";

    /**
     * Created when the class is first initialised, so SVApp.instance must already be set by then.
     * The helper opens the database only on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    private static DbHelper helper = new DbHelper(SVApp.instance);

    /**
     * Creates file referencing to cached track file
     * @param track MusicTrack object
     * @return cached track file
     */
    public static File getCacheFile(MusicTrack track) {
        // The artist and title have the characters ? \ / * " < > | replaced with underscores. For
        // example, owner 5, id 7, artist "A" and title "B/C" give "<cache path>/5_7_A - B_C.mp3".
        return new File(Prefs.getAudioCachePath() + File.separatorChar + track.ownerId + "_" + track.id + "_" +
                track.artist.replaceAll("[?\\\\/*\"<>|]", "_") + " - " + track.title.replaceAll("[?\\\\/*\"<>|]", "_") + ".mp3");
    }

    /**
     * Creates file referencing to cached cover file
     * @param ftid unique identity for image filename generation. Typically image url
     * @return cached cover file
     */
    public static File getCoverFile(String ftid) {
        // Cover files live in a "cover" subfolder of the audio cache path, under a 32-character
        // name derived from ftid, so the same ftid always maps to the same file.
        return new File(Prefs.getAudioCachePath() + File.separatorChar + "cover" + File.separatorChar + genString(ftid));
    }

    // generates unique filename string from ftid for cached cover
    private static String genString(String ftid) {
        // java.util.Random yields the same sequence for the same seed, which is what makes the
        // name repeatable for one ftid. Two different strings with equal hashCode values get the
        // same name.
        Random random = new Random(ftid.hashCode());

        char[] alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 32; i++) {
            // Each of the 32 characters is picked by using random.nextInt(61) as an index into the
            // alphabet.
            sb.append(alphabet[random.nextInt(61)]);
        }
        return sb.toString();
    }

    /**
     * Deletes cached track file and removes its record from database
     * @param track MusicTrack object
     */
    public static void deleteCache(MusicTrack track) {
        // The path is rebuilt from ownerId, id, artist and title, so it finds the file only if
        // those fields still match the values used when it was written.
        File file = getCacheFile(track);
        if (file.exists())
            file.delete();
        // The fields are cleared before updateTrack runs, so the update writes 0 to the cached
        // column and the text null to the cache Uri column.
        track.cached = false;
        track.cacheUri = null;
        if (track.ownerId != AccountsManager.getCurrentId()) {
            // Only the matching owner and id row is removed. The quoted numbers still match the
            // INTEGER columns because SQLite applies the column's affinity to the text literal.
            helper.getWritableDatabase().execSQL(String.format("DELETE FROM %s WHERE %s='%s' AND %s='%s'", TABLE_MUSIC,
                    COLUMN_OWNERID, track.ownerId, COLUMN_ID, track.id));
        } else {
            // current account's tracks stay in database, only marked as not cached
            updateTrack(track);
        }
    }

    /**
     * Clears cached cover information table
     */
    public static void clearCoverCache() {
        // Only the URL-to-Uri records are removed; cover files already on disk are left in place.
        helper.getWritableDatabase().execSQL(String.format("DELETE FROM %s", TABLE_COVER_CACHE));
    }

    /**
     * Adds a new row on every call without looking for an existing one, so the same URL can appear
     * more than once. uri must be non-null because toString is called on it. Both values are
     * URL-encoded, and tryGetCover encodes its argument the same way so the lookup matches.
     */
    public static void saveCover(String url, Uri uri) {
        helper.getWritableDatabase().execSQL(String.format("INSERT INTO %s (%s, %s) VALUES ('%s', '%s')",
                TABLE_COVER_CACHE, COLUMN_URL, COLUMN_CACHE_URI, encode(url), encode(uri.toString())));
    }

    /**
     * Loads cached image Uri from database by its url
     * @param url image URL
     * @return cached Uri or null if record was not found
     */
    public static Uri tryGetCover(String url) {
        // The URL is encoded before the lookup because saveCover stores it in encoded form.
        Cursor cursor = helper.getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s='%s'",
                COLUMN_CACHE_URI, TABLE_COVER_CACHE, COLUMN_URL, encode(url)), null);
        Uri ret = null;
        // If the same URL was saved several times, the first row the cursor returns is used.
        if (cursor.moveToNext()) {
            ret = Uri.parse(decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI))));
        }
        cursor.close();
        return ret;
    }

    /**
     * Replaces cached track data in database
     * @param track the track to replace in database
     */
    public static void updateTrack(MusicTrack track) {
        // Overwrites every column, including id and owner_id, of the rows matching the track's
        // owner and id. Nothing happens if no row matches, so callers first check with
        // hasTrackInDb or rely on a prior appendTrack. Null text fields are written as the text
        // null, and decode turns that back into null.
        helper.getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%s', %s='%s', %s='%s', %s='%s', %s='%s'" +
                        ", %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s' WHERE %s='%s' AND %s='%s'",
                TABLE_MUSIC, COLUMN_ID, track.id, COLUMN_OWNERID, track.ownerId, COLUMN_ARTIST, encode(track.artist),
                COLUMN_TITLE, encode(track.title), COLUMN_DURATION, track.duration, COLUMN_DATE, track.date,
                COLUMN_URL, encode(track.url), COLUMN_LICENSED, track.licensed ? 1 : 0, COLUMN_HQ, track.hq ? 1 : 0,
                COLUMN_ACCESS_KEY, encode(track.accessKey), COLUMN_EXPLICIT, track.explicit ? 1 : 0,
                COLUMN_COVER, encode(track.cover), COLUMN_RESTRICTED, track.restriction.ordinal(),
                COLUMN_CACHED, track.cached ? 1 : 0, COLUMN_CACHE_URI, encode(track.cacheUri),
                COLUMN_OWNERID, track.ownerId, COLUMN_ID, track.id));
    }

    /**
     * Inserts track data into database
     * @param track the track to insert into database
     */
    public static void appendTrack(MusicTrack track) {
        // id, owner_id, duration, date and the flag columns go in unquoted, while text columns are
        // quoted. No duplicate check is made, so callers such as insertOrUpdate must confirm with
        // hasTrackInDb that the owner and id pair is absent first.
        helper.getWritableDatabase().execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s," +
                        " %s, %s, %s, %s, %s, %s) VALUES (%s, %s, '%s', '%s', %s, %s, '%s', %s, %s, '%s', %s, '%s'" +
                        ", %s, %s, '%s')",
                TABLE_MUSIC, COLUMN_ID, COLUMN_OWNERID, COLUMN_ARTIST, COLUMN_TITLE, COLUMN_DURATION, COLUMN_DATE,
                COLUMN_URL, COLUMN_LICENSED, COLUMN_HQ, COLUMN_ACCESS_KEY, COLUMN_EXPLICIT, COLUMN_COVER,
                COLUMN_RESTRICTED, COLUMN_CACHED, COLUMN_CACHE_URI, track.id, track.ownerId, encode(track.artist),
                encode(track.title), track.duration, track.date, encode(track.url), track.licensed ? 1 : 0, track.hq ? 1 : 0,
                encode(track.accessKey), track.explicit ? 1 : 0, encode(track.cover), track.restriction.ordinal(),
                track.cached ? 1 : 0, encode(track.cacheUri)));
    }

    /**
     * Loads tracks from database
     * @return all tracks stored in database
     */
    public static List<MusicTrack> getTracks() {
        // Returns tracks of every owner, cached or not, in whatever order SQLite yields them. An
        // empty table gives an empty list, not null.
        SQLiteDatabase db = helper.getReadableDatabase();

        List<MusicTrack> tracks = new ArrayList<>();

        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", TABLE_MUSIC), null);
        while (cursor.moveToNext()) {
            MusicTrack track = new MusicTrack();
            // The same row-to-object mapping appears in each read method below, so a new column
            // must be added to all of them. The restriction is turned back into an enum through
            // values()[ordinal], so reordering MusicRestriction constants changes how existing
            // rows are read.
            track.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
            track.artist = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST)));
            track.title = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
            track.date = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DATE));
            track.url = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)));
            track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
            track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
            track.accessKey = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY)));
            track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
            track.cover = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER)));
            track.restriction = MusicTrack.MusicRestriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
            track.cached = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
            // Null cache Uris were stored as the text null, and decode returns null for that, so
            // tracks without a cached copy get a null Uri instead of a Uri parsed from "null".
            String uri = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI)));
            track.cacheUri = uri != null ? Uri.parse(uri) : null;
            tracks.add(track);
        }
        cursor.close();
        return tracks;
    }

    /**
     * Inserts specified collection of tracks into the database and updates records if needed
     * @param tracks collection of tracks
     */
    public static void insertOrUpdate(List<MusicTrack> tracks) {
        // Each track is handled in one of three ways: appended if no row has its owner and id,
        // overwritten if a row exists but is not marked cached, or merged if a cached row exists.
        // The passed tracks themselves are changed in the merge case.
        for (int i = 0; i < tracks.size(); i++) {
            MusicTrack track = tracks.get(i);
            if (hasTrackInDb(track)) {
                if (!hasCachedTrackInDb(track))
                    updateTrack(track);
                else {
                    // Not null here, because hasTrackInDb just found the row.
                    MusicTrack current = getTrack(track.ownerId, track.id);
                    // The stored cache Uri and flag are copied onto the incoming track, so the
                    // following overwrite keeps the local cache state while taking the fresh
                    // metadata. For example, an incoming track with cached false and a null Uri,
                    // matched against a stored row with cached 1 and Uri u, is written with cached
                    // 1 and Uri u.
                    track.cacheUri = current.cacheUri;
                    current.url = track.url;
                    track.cached = current.cached;
                    updateTrack(track);
                }
            }
            else
                appendTrack(track);
        }
    }

    /**
     * Checks if specified track is in database
     * @param track MusicTrack object
     * @return does database have that track
     */
    public static boolean hasTrackInDb(MusicTrack track) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Matches on the id and owner_id pair, which together identify a track; the _id column is
        // only the table's own row key.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s'", TABLE_MUSIC, COLUMN_ID, track.id, COLUMN_OWNERID, track.ownerId), null);
        boolean ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    /**
     * Checks if specified track is in database with cached flag equal to 1
     * @param track MusicTrack object
     * @return does database have that track with cached flag equal to 1
     */
    public static boolean hasCachedTrackInDb(MusicTrack track) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Same lookup as hasTrackInDb with the extra condition cached = 1. insertOrUpdate calls it
        // only after hasTrackInDb succeeds, to choose between a plain overwrite and a merge.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s' AND %s='%s'",
                TABLE_MUSIC, COLUMN_ID, track.id, COLUMN_OWNERID, track.ownerId, COLUMN_CACHED, 1), null);
        boolean ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    /**
     * Loads cached tracks from database
     * @return all tracks stored in database with cached flag equal to 1
     */
    public static List<MusicTrack> getCachedTracks() {
        SQLiteDatabase db = helper.getReadableDatabase();

        List<MusicTrack> tracks = new ArrayList<>();

        // Only rows flagged as cached are returned, with the largest date value first.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s ORDER BY %s DESC", TABLE_MUSIC, COLUMN_CACHED, 1, COLUMN_DATE), null);
        while (cursor.moveToNext()) {
            MusicTrack track = new MusicTrack();
            track.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
            track.artist = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST)));
            track.title = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
            track.date = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DATE));
            track.url = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)));
            track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
            track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
            track.accessKey = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY)));
            track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
            track.cover = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER)));
            track.restriction = MusicTrack.MusicRestriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
            track.cached = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
            String uri = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI)));
            track.cacheUri = uri != null ? Uri.parse(uri) : null;
            tracks.add(track);
        }
        cursor.close();
        return tracks;
    }

    /**
     * Searches cached tracks whose title or artist matches the query
     * @param query query string
     * @return list of tracks matching the query
     */
    public static List<MusicTrack> searchCached(String query) {
        SQLiteDatabase db = helper.getReadableDatabase();

        List<MusicTrack> tracks = new ArrayList<>();

        // In String.format, %% becomes a literal %, so each term becomes LIKE '%term%' and matches
        // anywhere in the stored text. The query is URL-encoded because titles and artists are
        // stored encoded. For example, the query "A B" becomes "A+B" and matches a stored artist
        // "Foo+A+B".
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND (%s LIKE '%%%s%%' OR %s LIKE '%%%s%%')",
                TABLE_MUSIC, COLUMN_CACHED, 1, COLUMN_TITLE, encode(query), COLUMN_ARTIST, encode(query)), null);
        while (cursor.moveToNext()) {
            MusicTrack track = new MusicTrack();
            track.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
            track.artist = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST)));
            track.title = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
            track.date = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DATE));
            track.url = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)));
            track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
            track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
            track.accessKey = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY)));
            track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
            track.cover = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER)));
            track.restriction = MusicTrack.MusicRestriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
            track.cached = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
            String uri = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI)));
            track.cacheUri = uri != null ? Uri.parse(uri) : null;
            tracks.add(track);
        }
        cursor.close();
        return tracks;
    }

    /**
     * Returns a track with specified url or null if it does not exist
     * @param url URL of track
     * @return MusicTrack object
     */
    public static MusicTrack getTrack(String url) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // The URL is encoded to match the stored form. If several rows share the URL, the first
        // row returned is used, and no match leaves track null.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s'", TABLE_MUSIC, COLUMN_URL, encode(url)), null);
        MusicTrack track = null;

        if (cursor.moveToNext()) {
            track = new MusicTrack();
            track.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
            track.artist = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST)));
            track.title = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
            track.date = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DATE));
            track.url = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)));
            track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
            track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
            track.accessKey = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY)));
            track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
            track.cover = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER)));
            track.restriction = MusicTrack.MusicRestriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
            track.cached = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
            String uri = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI)));
            track.cacheUri = uri != null ? Uri.parse(uri) : null;
        }
        cursor.close();
        return track;
    }

    /**
     * Returns a track with specified owner and id or null if it does not exist
     * @param ownerId owner id of track
     * @param trackId id of track
     * @return MusicTrack object
     */
    public static MusicTrack getTrack(int ownerId, int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Looks up the same owner and id pair used by hasTrackInDb. Returns null when there is no
        // such row, and the first match if several exist.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s'", TABLE_MUSIC, COLUMN_OWNERID, ownerId, COLUMN_ID, trackId), null);
        MusicTrack track = null;

        if (cursor.moveToNext()) {
            track = new MusicTrack();
            track.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
            track.artist = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST)));
            track.title = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
            track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
            track.date = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DATE));
            track.url = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)));
            track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
            track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
            track.accessKey = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY)));
            track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
            track.cover = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER)));
            track.restriction = MusicTrack.MusicRestriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
            track.cached = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
            String uri = decode(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI)));
            track.cacheUri = uri != null ? Uri.parse(uri) : null;
        }
        cursor.close();
        return track;
    }

    /**
     * Clears tracks table
     */
    public static void clearTracks() {
        // Removes rows for every owner, including rows flagged as cached, but deletes no files
        // from disk.
        helper.getWritableDatabase().execSQL(String.format("DELETE FROM %s", TABLE_MUSIC));
    }

    // encoding / decoding for database requests
    private static String encode(Uri uri) {
        // Used for the cache Uri column, so a missing Uri follows the same null path as a missing
        // string.
        if (uri == null)
            return null;
        return encode(uri.toString());
    }

    private static String encode(String string) {
        // The null returned here is written by String.format as the text null inside the quotes,
        // and decode maps that text back to null.
        if (string == null)
            return null;

        try {
            // Spaces become + and other characters outside letters, digits and . - * _ become %XX
            // escapes. This also keeps quote characters out of the SQL text built around the
            // result.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
            return null;
        }
    }

    private static String decode(String string) {
        // Covers both a SQL NULL, read back as a null string, and the text null written for absent
        // values by the encode path.
        if (string == null || string.equals("null"))
            return null;

        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates both tables on first open of music.db. Later opens reuse the existing file, so
     * changes to onCreate reach existing installs only through the version number and onUpgrade.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, MUSIC_DB, null, MUSIC_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID is SQLite's own integer row key. Track identity is the id and owner_id pair,
            // which has no unique constraint, so only the checks in insertOrUpdate keep it from
            // repeating.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT," +
                            " %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER," +
                            " %s TEXT, %s INTEGER, %s INTEGER, %s TEXT)",
                    TABLE_MUSIC, BaseColumns._ID, COLUMN_ID, COLUMN_OWNERID, COLUMN_ARTIST, COLUMN_TITLE, COLUMN_DURATION,
                    COLUMN_DATE, COLUMN_URL, COLUMN_LICENSED, COLUMN_HQ, COLUMN_ACCESS_KEY, COLUMN_EXPLICIT, COLUMN_COVER,
                    COLUMN_RESTRICTED, COLUMN_CACHED, COLUMN_CACHE_URI));

            // One row per saveCover call, mapping the encoded image URL to the encoded cached Uri.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT)",
                    TABLE_COVER_CACHE, BaseColumns._ID, COLUMN_URL, COLUMN_CACHE_URI
            ));
        }

        /**
         * Runs only when MUSIC_DB_VERSION exceeds the version stored in an existing database. The
         * tables are left unchanged when that happens.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        }

    }
}
