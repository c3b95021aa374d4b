/*
 * Stores an encoding setting per peer, made of a type, a key string and an enabled flag, in a
 * SQLite file tied to the current account. setPeerEncoding counts the peer's rows, then updates
 * them or inserts one. getPeerEncoding turns the first matching row back into a Triple and returns
 * null when the peer has none. reset, called on account switch, opens the new account's file.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.quavorio.sovalite.SVApp;

public class PeerEncodingStore {
    private static PeerEncodingDbHelper database = new PeerEncodingDbHelper(SVApp.instance);

    public static void reset() {
        database = new PeerEncodingDbHelper(SVApp.instance);
    }

    public static void setPeerEncoding(int peerId, MessageCrypto.EncodingType type, String key, boolean enabled) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("peer_id", peerId);
        values.put("key", key);
        // The enum is stored by ordinal, and getPeerEncoding maps it back through values(), so
        // reordering or inserting constants changes the meaning of rows already stored.
        values.put("type", type.ordinal());
        // The Boolean is bound as the integer 1 or 0 in the INTEGER column.
        values.put("enabled", enabled);
        // count(*) returns one row even when nothing matches, so moveToNext succeeds and getInt(0)
        // reads 0 for a new peer.
        Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "peer_encoding", "peer_id", peerId), null);
        cursor.moveToNext();
        boolean rowExists = cursor.getInt(0) > 0;
        if (rowExists) {
            db.update("peer_encoding", values, String.format("%s=?", "peer_id"), new String[]{String.valueOf(peerId)});
        } else {
            // insertOrThrow raises an SQLException on failure, where the other stores use insert.
            db.insertOrThrow("peer_encoding", null, values);
        }
        cursor.close();
    }

    public static Triple<MessageCrypto.EncodingType, String, Boolean> getPeerEncoding(int peerId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "peer_encoding",
                "peer_id", peerId), null);

        Triple<MessageCrypto.EncodingType, String, Boolean> info = null;

        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            // Non-blob columns are copied into the ContentValues as strings, so type and enabled
            // come back as text such as "2" and "1".
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            // A stored type of "2" maps to the third enum constant. The second test turns a stored
            // "1" into true no matter how getAsBoolean parses that string.
            info = new Triple<>(MessageCrypto.EncodingType.values()[values.getAsInteger("type")], values.getAsString("key"),
                    values.getAsBoolean("enabled") || values.getAsInteger("enabled") == 1);
        }
        cursor.close();
        return info;
    }

    private static class PeerEncodingDbHelper extends SQLiteOpenHelper {
        PeerEncodingDbHelper(Context context) {
            super(context, getDbName(), null, 1);
        }

        private static String getDbName() {
            while (!AccountManager.isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Account id 7 gives "peer_encoding_7.db"; with no current account the id part is 0.
            return "peer_encoding_" + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER)", "peer_encoding",
                    "_id", "peer_id", "type", "key",
                    "enabled"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
