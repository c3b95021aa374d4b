/*
 * Stores text under string ids in a per-account SQLite table, written by save and read back by
 * load. The static helper picks a database file named after the current account, and reset
 * rebuilds it for whatever account is current then.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URLEncoder;

import ru.quavorio.sovalite.SVApp;

public class VoiceDecodeStore {
    /**
     * Built on first use of the class; construction polls every 100 ms until the account state is
     * ready, and an interrupt is only logged while the wait goes on.
     */
    private static VoiceDecodeHelper helper = new VoiceDecodeHelper(SVApp.instance);

    public static void reset() {
        helper = new VoiceDecodeHelper(SVApp.instance);
    }

    public static void save(String id, String text) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("text", text);
        // Nothing keeps ids unique, so saving the same id again adds another row.
        database.insert(VoiceDecodeHelper.TABLE_NAME, null, cv);
    }

    public static String load(String id) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s'", VoiceDecodeHelper.TABLE_NAME, "id", URLEncoder.encode(id)), null);
        String text = null;
        // Only the first matching row is read; with no row the result stays null.
        if (cursor.moveToNext()) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        }
        cursor.close();
        return text;
    }

    private static class VoiceDecodeHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "voice_decode";

        VoiceDecodeHelper(Context context) {
            super(context, databaseName(), null, 1);
        }

        private static String databaseName() {
            // Waits until the account state is available, the database is per account
            while (!AccountManager.isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Account id 7 gives voice_decode_7.db; with no current account it is
            // voice_decode_0.db.
            return TABLE_NAME + '_' + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Here "id" is TEXT, unlike the INTEGER id in the repost store, to hold the string ids
            // passed to save.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT)", TABLE_NAME, "_id", "id", "text"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
