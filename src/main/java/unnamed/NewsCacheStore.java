/*
 * Caches feed posts as JSON in a SQLite file tied to the current account, with each post
 * identified by its post id and owner id. saveNews updates the matching row or inserts a new one,
 * storing the date separately for sorting. loadNewsCache reads all rows newest first, rebuilds
 * FeedPost objects, and gathers the profile and group ids they reference. It then loads those
 * users through ImCache and returns a result with no paging token. clearNewsCache empties the
 * table, and reset, called on account switch, opens the new account's file.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;

public class NewsCacheStore {
    private static NewsCacheDbHelper database = new NewsCacheDbHelper(SVApp.instance);

    public static void reset() {
        database = new NewsCacheDbHelper(SVApp.instance);
    }

    public static NewsfeedRequest.Result loadNewsCache() {
        NewsfeedRequest.Result result = new NewsfeedRequest.Result();
        SQLiteDatabase db = database.getReadableDatabase();
        List<FeedPost> posts = new ArrayList<>();
        // Only the JSON column is selected, which is why the loop reads column 0.
        Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s ORDER BY %s DESC", "obj",
                "news_cache", "date"), null);
        List<Integer> profiles = new ArrayList<>();
        List<Integer> groups = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                // A row whose JSON throws JSONException is skipped with a printed trace; the
                // remaining rows are still returned.
                JSONObject o = new JSONObject(cursor.getString(0));
                FeedPost post = new FeedPost(o);
                posts.add(post);
                collectIds(post, profiles, groups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.profiles = ImCache.loadUsers(profiles);
        result.groups = ImCache.loadUsers(groups);
        result.items = posts;
        // The cache supplies no paging token, so a caller gets just the stored posts.
        result.nextFrom = null;
        cursor.close();
        return result;
    }

    /**
     * The sign of an id decides its list: positive goes to profiles, negative to groups, zero to
     * neither. An ownerId of -15 and a signerId of 42 give groups [-15] and profiles [42]. The
     * contains checks keep each list free of duplicates.
     */
    private static void collectIds(FeedPost post, List<Integer> profiles, List<Integer> groups) {
        if (post.ownerId > 0 && !profiles.contains(post.ownerId))
            profiles.add(post.ownerId);
        else if (post.ownerId < 0 && !groups.contains(post.ownerId))
            groups.add(post.ownerId);
        if (post.signerId > 0 && !profiles.contains(post.signerId))
            profiles.add(post.signerId);
        else if (post.signerId < 0 && !groups.contains(post.signerId))
            groups.add(post.signerId);
        // Recurses into the payload post of each PlaceholderAttachment, so authors of nested posts
        // are loaded too.
        for (Attachment a : post.attachments) {
            if (a instanceof PlaceholderAttachment)
                collectIds(((PlaceholderAttachment) a).payload, profiles, groups);
        }
    }

    public static void saveNews(FeedPost post) {
        SQLiteDatabase dbRead = database.getReadableDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        // The existence check uses the same id and owner pair that the update below matches on.
        Cursor cursor = dbRead.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s=%s",
                "news_cache", "id", post.postId, "owner", post.ownerId), null);
        boolean rowExists = cursor.moveToNext();
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("id", post.postId);
        values.put("owner", post.ownerId);
        // The whole post is stored as its JSON text, which loadNewsCache parses back through the
        // FeedPost constructor.
        values.put("obj", post.getJson().toString());
        values.put("date", post.date);

        if (rowExists) {
            db.update("news_cache", values, String.format("%s=? AND %s=?",
                    "id", "owner"),
                    new String[]{String.valueOf(post.postId), String.valueOf(post.ownerId)});
        } else {
            db.insert("news_cache", null, values);
        }
    }

    public static void clearNewsCache() {
        SQLiteDatabase db = database.getWritableDatabase();
        // An empty where clause deletes every row.
        db.delete("news_cache", "", null);
    }

    private static class NewsCacheDbHelper extends SQLiteOpenHelper {
        NewsCacheDbHelper(Context context) {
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
            // Account id 7 gives "newscache_7.db"; with no current account the id part is 0.
            return "newscache_" + (AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0) + ".db";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id and owner are not declared unique, so one row per post relies on saveNews
            // checking first.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)", "news_cache",
                    "_id", "id", "owner", "date", "obj"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
