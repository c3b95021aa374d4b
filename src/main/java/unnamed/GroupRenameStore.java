/*
 * Stores one replacement name per group id in a SQLite file tied to the current account.
 * setGroupName looks the id up with getGroupName and then updates or inserts, so an id gets a
 * single row when written only through this class. removeGroupName deletes it, and getGroupName
 * returns null for an unknown id. The helper is built when the class loads and rebuilt by reset(),
 * which AccountManager.switchAccount calls so the file follows the new account.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.quavorio.sovalite.SVApp;

/**
 * A simple db table to store a name per group id
 */
public class GroupRenameStore {
    /**
     * Building this at class load runs getDbName, so the first use of the class blocks until
     * AccountManager.isReady is true.
     */
    private static GroupRenameDbHelper database = new GroupRenameDbHelper(SVApp.instance);

    public static void reset() {
        database = new GroupRenameDbHelper(SVApp.instance);
    }

    public static void setGroupName(int groupId, String origName) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", groupId);
        values.put("name", origName);
        if (getGroupName(groupId) != null) {
            // The update matches every row with this id, while the insert branch runs only when
            // none exists.
            db.update("group_rename", values, String.format("%s=%s", "id", groupId), null);
        } else {
            db.insert("group_rename", null, values);
        }
    }

    public static void removeGroupName(int groupId) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("group_rename", String.format("%s=?", "id"), new String[]{String.valueOf(groupId)});
    }

    public static String getGroupName(int groupId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "group_rename", "id", groupId), null);
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
            return name;
        }
        cursor.close();
        return null;
    }

    private static class GroupRenameDbHelper extends SQLiteOpenHelper {
        GroupRenameDbHelper(Context context) {
            super(context, getDbName(), null, 1);
        }

        private static String getDbName() {
            // Polls every 100 ms with no timeout; an interruption is printed and polling
            // continues.
            while (!AccountManager.isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Account id 123 gives "group_rename_123.db"; with no current account the file is
            // "group_rename_0.db".
            return "group_rename_" + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id carries no unique constraint, so one row per group depends on setGroupName
            // checking first.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT)", "group_rename",
                    "_id", "id", "name"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
