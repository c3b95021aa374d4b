/*
 * Keeps a per-account SQLite set of integer ids marked as hidden: hide adds a row, unhide removes
 * it and isHidden tests for it. Every call goes through one static helper whose database file name
 * embeds the current account id; reset builds a fresh helper, which reads the current account
 * again.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.quavorio.sovalite.SVApp;

public class RepostHideStore {
    /**
     * Created on first use of the class, which blocks that thread until the account state is
     * ready.
     */
    private static RepostHideHelper helper = new RepostHideHelper(SVApp.instance);

    public static void reset() {
        helper = new RepostHideHelper(SVApp.instance);
    }

    public static void hide(int id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        // Nothing keeps "id" unique, so hiding the same id twice stores two rows.
        database.insert(RepostHideHelper.TABLE_NAME, null, cv);
    }

    public static void unhide(int id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // Deletes every row with this id, so a single call undoes repeated hides.
        database.delete(RepostHideHelper.TABLE_NAME, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
    }

    public static boolean isHidden(int id) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", RepostHideHelper.TABLE_NAME, "id", id), null);
        // True when at least one matching row exists.
        boolean b = cursor.moveToNext();
        cursor.close();
        return b;
    }

    private static class RepostHideHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "repost_hide";

        RepostHideHelper(Context context) {
            super(context, getDbName(), null, 1);
        }

        private static String getDbName() {
            // Waits until the account state is available, the database is per account
            while (!AccountManager.isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Account id 42 gives repost_hide_42.db; with no current account the name ends in _0.
            return TABLE_NAME + '_' + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER)", TABLE_NAME, "_id", "id"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
