/*
 * Keeps the set of user ids whose names are hidden, in a SQLite file tied to the current account,
 * with a SparseBooleanArray caching both hits and misses. hideName inserts a row and caches true;
 * unhideName deletes the rows for the id and caches false. isNameHidden answers from the cache
 * when it can and otherwise queries the table and caches the result. reset opens the new account's
 * file and clears the cache, because cached answers belong to the previous account.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;

import ru.quavorio.sovalite.SVApp;

/**
 * A simple db table to store "hidden names"
 */
public class NameHideStore {
    private static NameHideDbHelper database = new NameHideDbHelper(SVApp.instance);
    /**
     * Holds false entries as well as true ones, so an id already known to be visible skips the
     * database.
     */
    private static SparseBooleanArray hiddenCache = new SparseBooleanArray();

    public static void reset() {
        database = new NameHideDbHelper(SVApp.instance);
        hiddenCache.clear();
    }

    public static void hideName(int userId) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", userId);
        // Hiding the same id twice adds a second row; unhideName removes all of them, and
        // isNameHidden only checks that a row exists.
        db.insert("name_hide", null, values);
        hiddenCache.put(userId, true);
    }

    public static void unhideName(int userId) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("name_hide", String.format("%s=?", "id"), new String[]{String.valueOf(userId)});
        hiddenCache.put(userId, false);
    }

    public static boolean isNameHidden(int userId) {
        // A linear scan over the keys; a cached false is returned just like a cached true.
        for (int i = 0; i < hiddenCache.size(); i++) {
            if (hiddenCache.keyAt(i) == userId) return hiddenCache.valueAt(i);
        }
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "name_hide", "id", userId), null);
        // True when at least one row exists for the id.
        boolean hide = cursor.moveToNext();
        cursor.close();
        hiddenCache.put(userId, hide);
        return hide;
    }

    private static class NameHideDbHelper extends SQLiteOpenHelper {
        NameHideDbHelper(Context context) {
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
            // Account id 7 gives "chat_name_hide_7.db"; with no current account the id part is 0.
            return "chat_name_hide_" + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER)", "name_hide",
                    "_id", "id"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
