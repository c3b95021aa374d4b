/*
 * Stores a replacement first and last name per user id in a SQLite file tied to the current
 * account. setProfileName looks the id up with getProfileName and then updates or inserts, so an
 * id gets a single row when written only through this class. removeProfileName deletes the row,
 * and getProfileName returns the pair, or null when the id has no row. reset, called on account
 * switch, rebuilds the helper so the file follows the new account.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.quavorio.sovalite.SVApp;

public class ProfileRenameStore {
    /**
     * Building this at class load runs getDbName, so the first use of the class blocks until
     * AccountManager.isReady is true.
     */
    private static ProfileRenameDbHelper helper = new ProfileRenameDbHelper(SVApp.instance);

    public static void reset() {
        helper = new ProfileRenameDbHelper(SVApp.instance);
    }

    public static void setProfileName(int userId, String firstName, String lastName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", userId);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        // The existence check goes through getProfileName, which opens its own readable database
        // and cursor.
        if (getProfileName(userId) != null) {
            db.update("profile_rename", values, String.format("%s=%s", "id", userId), null);
        } else {
            db.insert("profile_rename", null, values);
        }
    }

    public static void removeProfileName(int userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("profile_rename", String.format("%s=?", "id"), new String[]{String.valueOf(userId)});
    }

    public static NamePair<String, String> getProfileName(int userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "profile_rename", "id", userId), null);
        if (cursor.moveToNext()) {
            // The pair holds the first name first and the last name second, in the order
            // setProfileName stored them.
            NamePair<String, String> names = new NamePair<>(cursor.getString(cursor.getColumnIndexOrThrow("first_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("last_name")));
            cursor.close();
            return names;
        }
        cursor.close();
        return null;
    }

    private static class ProfileRenameDbHelper extends SQLiteOpenHelper {
        ProfileRenameDbHelper(Context context) {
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
            // Account id 7 gives "profile_rename_7.db"; with no current account the id part is 0.
            return "profile_rename_" + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id carries no unique constraint, so one row per user depends on setProfileName
            // checking first.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s TEXT)", "profile_rename",
                    "_id", "id", "first_name", "last_name"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
