/*
 * Static access to a SQLite database opened lazily through DbHelper, with one table of tracks
 * matched by owner and audio id and one table mapping a remote cover url to a local uri. Audio
 * objects become rows in updateTrack and rows become Audio objects in query, so the two must agree
 * on encodings: booleans as 1 or 0 and the restriction as its enum ordinal. saveTracks keeps the
 * cached state of tracks already cached, and removeTrack deletes the file and either marks the row
 * uncached or drops it. Track and cover file names are derived from the track fields and the url.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

/**
 * The music cache database (music.db): every track the music screens loaded, whether its file is
 * cached (Audio.extraFlag) and where (Audio.uri), and the local files of cached covers. Files live
 * in AppSettings.getAudioCacheDir().
 */
public class MusicCache {

    private static final String MUSIC_DB = "music.db";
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
     * A track is matched by the pair of owner and audio id; the table's own _ID column is never
     * used for lookups.
     */
    private static final String WHERE_TRACK = COLUMN_OWNERID + "=? AND " + COLUMN_ID + "=?";

    /**
     * Created on the first db() call and reused; every method reaches the database through db().
     */
    private static DbHelper helper;

    private static SQLiteDatabase db() {
        if (helper == null)
            helper = new DbHelper(SVApp.instance);
        // SQLiteOpenHelper keeps the opened database, so later calls return the same instance.
        return helper.getWritableDatabase();
    }

    /**
     * "<cache dir>/owner_id_artist - title.mp3", with ? \ / * " < > | in the artist and title
     * replaced.
     */
    public static File getTrackFile(Audio track) {
        // Owner 1, audio 2, artist "AC/DC" and title "Why?" give "1_2_AC_DC - Why_.mp3"; a null
        // artist or title throws NullPointerException.
        return new File(AppSettings.getAudioCacheDir() + File.separatorChar + track.ownerId + "_" + track.audioId + "_" +
                track.artist.replaceAll("[?\\\\/*\"<>|]", "_") + " - " + track.title.replaceAll("[?\\\\/*\"<>|]", "_") + ".mp3");
    }

    /**
     * The file of a cached cover, named from its url: the same url always maps to the same file.
     */
    public static File getCoverFile(String url) {
        // Seeding Random with url.hashCode() yields the same 32-character sequence for the same
        // url; two urls with equal hash codes map to the same file.
        Random random = new Random(url.hashCode());
        char[] alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++)
            sb.append(alphabet[random.nextInt(alphabet.length)]);
        // Covers sit in a "cover" subdirectory of the audio cache directory.
        return new File(AppSettings.getAudioCacheDir() + File.separatorChar + "cover" + File.separatorChar + sb);
    }

    public static void putCoverUri(String url, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_CACHE_URI, uri.toString());
        // Inserts without checking for an existing row, so storing the same url twice keeps two
        // rows; getCoverUri reads whichever the cursor yields first.
        db().insert(TABLE_COVER_CACHE, null, values);
    }

    /**
     * The local uri of a cached cover, or null.
     */
    public static Uri getCoverUri(String url) {
        try (Cursor cursor = db().query(TABLE_COVER_CACHE, new String[]{COLUMN_CACHE_URI}, COLUMN_URL + "=?",
                new String[]{url}, null, null, null)) {
            return cursor.moveToNext() ? Uri.parse(cursor.getString(0)) : null;
        }
    }

    public static Audio getTrack(int ownerId, int audioId) {
        // query sorts by date descending, so if several rows match, the newest one is returned.
        List<Audio> tracks = query(WHERE_TRACK, new String[]{String.valueOf(ownerId), String.valueOf(audioId)});
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    /**
     * The cached tracks, newest first, in a list the caller may change.
     */
    public static List<Audio> getCachedTracks() {
        // Matches 1 because updateTrack stores the boolean extraFlag as 1 or 0.
        return query(COLUMN_CACHED + "=1", null);
    }

    public static boolean isTrackCached(Audio track) {
        Audio stored = getTrack(track.ownerId, track.audioId);
        // A track missing from the database counts as not cached.
        return stored != null && stored.extraFlag;
    }

    /**
     * Stores the tracks. A track that is cached already takes the stored cache state, so a fresh
     * copy from the server does not reset it; the caller's objects change.
     */
    public static void saveTracks(List<Audio> tracks) {
        for (Audio track : tracks) {
            Audio stored = getTrack(track.ownerId, track.audioId);
            // Only a true flag is carried over, so this step never marks a stored track as
            // uncached.
            if (stored != null && stored.extraFlag) {
                track.extraFlag = true;
                track.uri = stored.uri;
            }
            // Every track is written, which also refreshes fields such as url and access key from
            // the incoming object.
            updateTrack(track);
        }
    }

    /**
     * Replaces the stored row of the track, or adds one.
     */
    public static void updateTrack(Audio track) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, track.audioId);
        values.put(COLUMN_OWNERID, track.ownerId);
        values.put(COLUMN_ARTIST, track.artist);
        values.put(COLUMN_TITLE, track.title);
        values.put(COLUMN_DURATION, track.duration);
        values.put(COLUMN_DATE, track.date);
        values.put(COLUMN_URL, track.url);
        values.put(COLUMN_LICENSED, track.licensed);
        values.put(COLUMN_HQ, track.hq);
        values.put(COLUMN_ACCESS_KEY, track.accessKey);
        values.put(COLUMN_EXPLICIT, track.explicit);
        values.put(COLUMN_COVER, track.thumbUrl);
        // A null restriction is stored as 0, the ordinal of the first constant, so it reads back
        // as Restriction.values()[0] rather than null.
        values.put(COLUMN_RESTRICTED, track.restriction == null ? 0 : track.restriction.ordinal());
        values.put(COLUMN_CACHED, track.extraFlag);
        values.put(COLUMN_CACHE_URI, track.uri == null ? null : track.uri.toString());
        String[] args = {String.valueOf(track.ownerId), String.valueOf(track.audioId)};
        // Update first and insert only when no row matched, which makes this an upsert without
        // needing a unique constraint on the pair.
        if (db().update(TABLE_MUSIC, values, WHERE_TRACK, args) == 0)
            db().insert(TABLE_MUSIC, null, values);
    }

    /**
     * Deletes the cached file. The current account's own tracks stay in the database marked as
     * not cached; the rows of other owners are dropped.
     */
    public static void removeTrack(Audio track) {
        File file = getTrackFile(track);
        // A failed delete is ignored; the row is still updated or dropped below.
        if (file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        track.extraFlag = false;
        track.uri = null;
        // Compared against the account that is current at call time, not the one that cached the
        // track.
        if (track.ownerId != AccountManager.getCurrentId())
            db().delete(TABLE_MUSIC, WHERE_TRACK, new String[]{String.valueOf(track.ownerId), String.valueOf(track.audioId)});
        else
            updateTrack(track);
    }

    private static List<Audio> query(String selection, String[] args) {
        List<Audio> tracks = new ArrayList<>();
        // A null column list returns every column; newest tracks by date come first.
        try (Cursor cursor = db().query(TABLE_MUSIC, null, selection, args, null, null, COLUMN_DATE + " DESC")) {
            while (cursor.moveToNext()) {
                Audio track = new Audio();
                track.audioId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                track.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OWNERID));
                track.artist = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST));
                track.title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
                track.duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION));
                track.date = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE));
                track.url = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL));
                // Booleans were stored as 1 or 0, so any other value reads as false.
                track.licensed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LICENSED)) == 1;
                track.hq = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HQ)) == 1;
                track.accessKey = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_KEY));
                track.explicit = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXPLICIT)) == 1;
                track.thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COVER));
                // The stored ordinal indexes values(), so the order of the Restriction constants
                // must match the order used when the row was written.
                track.restriction = Audio.Restriction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESTRICTED))];
                track.extraFlag = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CACHED)) == 1;
                String uri = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CACHE_URI));
                // A null column becomes a null uri instead of a parsed empty one.
                track.uri = uri != null ? Uri.parse(uri) : null;
                tracks.add(track);
            }
        }
        return tracks;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, MUSIC_DB, null, MUSIC_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id and owner_id carry no unique constraint or index; one row per pair is kept only
            // by updateTrack's update-then-insert.
            db.execSQL("CREATE TABLE " + TABLE_MUSIC + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " + COLUMN_ID + " INTEGER, "
                    + COLUMN_OWNERID + " INTEGER, " + COLUMN_ARTIST + " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_DURATION + " INTEGER, "
                    + COLUMN_DATE + " INTEGER, " + COLUMN_URL + " TEXT, " + COLUMN_LICENSED + " INTEGER, " + COLUMN_HQ + " INTEGER, "
                    + COLUMN_ACCESS_KEY + " TEXT, " + COLUMN_EXPLICIT + " INTEGER, " + COLUMN_COVER + " TEXT, "
                    + COLUMN_RESTRICTED + " INTEGER, " + COLUMN_CACHED + " INTEGER, " + COLUMN_CACHE_URI + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_COVER_CACHE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " + COLUMN_URL + " TEXT, "
                    + COLUMN_CACHE_URI + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
