/*
 * Keeps a local copy of messaging data: one SQLite file per account stores messages,
 * conversations, user and group profiles, per-conversation view settings and drafts, while static
 * lists and LRU caches hold what the UI reads. Profile, message, settings and conversation writes
 * are posted to a single writer thread, so they run one at a time in posting order. Reads, draft
 * saves and deletes run on the caller's thread. loadAsync creates the helper on a new thread,
 * fills the lists and profile caches through loadFromDatabase, then asks LongPollManager for
 * updates after the highest stored message id. Groups are kept under negative ids in groupCache.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.LruCache;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.view.span.PingSpan;

public class ImCache {
    /**
     * Looper thread that runs every write posted through writeHandler by saveUser,
     * saveMessageThen, saveConversationSettings and saveConversation; the static block starts it.
     */
    private static HandlerThread writerThread = new HandlerThread("im-cache-thread");
    private static Handler writeHandler;
    /**
     * Second looper thread with its own handler; the static block starts it alongside the writer.
     */
    private static HandlerThread loaderThread = new HandlerThread("im-cache-load-thread");
    private static Handler loadHandler;
    /**
     * Replaced by reset and on every load thread run. The file it opens depends on the current
     * account and dbSuffix, so a new helper can point at a different database. Database methods
     * must not run before one has been created.
     */
    private static DatabaseHelper dbHelper;
    // optional suffix of the database file name
    public static int dbSuffix;
    /**
     * Settings already read or written, keyed by peer id; getConversationSettings reads through
     * it, writeConversationSettings refreshes it after each write, and reset empties it.
     */
    private static SparseArray<Conversation.ViewState> settingsCache = new SparseArray<>();
    /**
     * Set false when a load starts and true on the load thread once loadFromDatabase and
     * getLastMessageId have finished.
     */
    public static boolean loaded = false;
    /**
     * Conversations not listed in the pinned setting, in descending last_message_id order as
     * loadConversations returned them; rebuilt by each loadFromDatabase.
     */
    public static List<Conversation> conversations = new ArrayList<>();
    /**
     * Conversations whose peer id appears in AppSettings.getPinnedPost(), sorted by their position
     * in that comma-separated list.
     */
    public static List<Conversation> favoriteConversations = new ArrayList<>();
    /**
     * Users are keyed by positive id here and groups by negative id in groupCache; each cache
     * counts entries, so it holds at most 500 profiles.
     */
    public static LruCache<Integer, UserProfile> userCache = new LruCache<>(500); // кеш пользователей
    public static LruCache<Integer, UserProfile> groupCache = new LruCache<>(500); // кеш групп
    /**
     * Builds names from the in-memory caches only, with no database read; an id missing from the
     * cache gives "...". Each method goes through getCachedUser, so a negative id is looked up in
     * the group cache.
     */
    public static final Message2.StringResolver titleProvider = new Message2.StringResolver() {
        @Override
        public String getUserName(int id) {
            UserProfile profile = getCachedUser(id);
            return profile != null ? profile.getFullName() : "...";
        }

        @Override
        public String getSenderName(int id) {
            UserProfile profile = getCachedUser(id);
            return profile != null ? profile.getDisplayName() : "...";
        }

        @Override
        public String getGroupName(int id) {
            UserProfile profile = getCachedUser(id);
            return profile != null ? profile.getAccusativeName() : "...";
        }
    };

    static {
        writerThread.start();
        writeHandler = new Handler(writerThread.getLooper());
        loaderThread.start();
        loadHandler = new Handler(loaderThread.getLooper());
    }

    /**
     * The sign of the id chooses the cache: -15 reads groupCache, while 0 and 15 read userCache.
     */
    public static UserProfile getCachedUser(int id) {
        return id < 0 ? groupCache.get(id) : userCache.get(id);
    }

    /**
     * Creates a helper for the current account, then empties every list and cache so data from the
     * previous account is not shown. Polling is stopped and a new asynchronous load started only
     * when stopExisting is true; loadNew becomes its longPolling flag. When stopExisting is false,
     * loaded keeps its old value and the caches stay empty until something fills them.
     */
    public static void reset(boolean stopExisting, boolean loadNew) {
        dbHelper = new DatabaseHelper(SVApp.instance);
        conversations.clear();
        favoriteConversations.clear();
        userCache.evictAll();
        groupCache.evictAll();
        settingsCache.clear();
        if (stopExisting) {
            loaded = false;
            LongPollManager.stopPolling();
            load(loadNew);
        }
    }

    /**
     * Replaces the peer's draft on the caller's thread. Pings are stored as JSON objects with id,
     * start and end. Each attachment is stored as an object holding "type" plus its JSON under a
     * key equal to that type.
     */
    public static void saveDraft(ChatFragment fragment, ChatInputPanel inputPanel, int peerId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "drafts", "peer_id", peerId));
        // This check comes after the delete, so clearing the input, attachments and reply removes
        // the old draft and leaves no row.
        if (inputPanel.getInputField().getText().length() == 0
                && inputPanel.getItems().isEmpty() && fragment.getReplyTo() == null) return;
        ContentValues cv = new ContentValues();
        Editable editable = inputPanel.getInputField().getText();
        cv.put("peer_id", peerId);
        cv.put("text", editable.toString());
        // A JSONException is only logged. The row is still inserted, lacking whichever of pings
        // and attachments had not been put yet.
        try {
            JSONArray array = new JSONArray();
            for (PingSpan span : editable.getSpans(0, editable.length(), PingSpan.class)) {
                array.put(new JSONObject().put("id", span.userId).put("start", editable.getSpanStart(span)).put("end", editable.getSpanEnd(span)));
            }
            cv.put("pings", array.toString());
            JSONArray attachments = new JSONArray();
            for (Attachment a : inputPanel.getItems()) {
                attachments.put(new JSONObject().put("type", a.getType()).put(a.getType(), a.getJson()));
            }
            cv.put("attachments", attachments.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply target is queued for storage so loadDraft can read it back by id. Id 0 is not
        // stored. saveMessage also skips messages already from the database or hidden.
        final Message2 replyTo = fragment.getReplyTo();
        if (replyTo != null && replyTo.id != 0) {
            saveMessage(replyTo);
            cv.put("reply_message", replyTo.id);
        }
        db.insertOrThrow("drafts", null, cv);
    }

    /**
     * Reads the draft on a new thread and posts each UI change to the main handler: first the text
     * with ping spans restored, then every attachment in stored order, then the reply message.
     * Without a row nothing changes. A JSONException stops the remaining steps, but changes
     * already posted still apply.
     */
    public static void loadDraft(ChatFragment fragment, ChatInputPanel inputPanel, int peerId) {
        final Thread thread = new Thread() {
            public void run() {
                final SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "drafts", "peer_id", peerId), null);
                if (cursor.moveToNext()) {
                    try {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        SpannableString text = new SpannableString(values.getAsString("text"));
                        JSONArray pings = new JSONArray(values.getAsString("pings"));
                        for (int i = 0; i < pings.length(); i++) {
                            JSONObject object = pings.getJSONObject(i);
                            PingSpan span = new PingSpan(object.getInt("id"));
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a
                            // mention outside the restored span.
                            text.setSpan(span, object.getInt("start"), object.getInt("end"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        UiHelper.mainHandler.post(() -> inputPanel.getInputField().setText(text));
                        JSONArray attachments = new JSONArray(values.getAsString("attachments"));
                        for (int i = 0; i < attachments.length(); i++) {
                            JSONObject object = attachments.getJSONObject(i);
                            // Skips entries lacking the nested object named by their own "type",
                            // which is the shape saveDraft writes.
                            if (object == null || object.optJSONObject(object.optString("type")) == null) continue;
                            UiHelper.mainHandler.post(() -> inputPanel.onAttachmentAdded(Attachment.fromJson(object)));
                        }
                        // getAsInteger returns null when reply_message is NULL, meaning the draft
                        // had no reply.
                        Integer replyTo = values.getAsInteger("reply_message");
                        if (replyTo != null) {
                            // loadMessage returns null if the row is gone; setReplyTo then
                            // receives null.
                            final Message2 message = loadMessage(replyTo);
                            UiHelper.mainHandler.post(() -> fragment.setReplyTo(message));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
                interrupt();
            }
        };
        thread.start();
    }

    /**
     * Runs one query per id in input order. Ids without a row are dropped, so the result can be
     * shorter than ids and its positions need not match. Empty input gives an empty list.
     */
    public static List<UserProfile> loadUsers(List<Integer> ids) {
        List<UserProfile> users = new ArrayList<>();
        for (int id : ids) {
            UserProfile profile = loadUser(id);
            if (profile != null) {
                users.add(profile);
            }
        }
        return users;
    }

    /**
     * Matches user_id, where writeUser stores groups under the negated id. Returns the first
     * matching row as a profile, or null.
     */
    public static UserProfile loadUser(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "users", "user_id", id), null);
        UserProfile profile;
        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            profile = new UserProfile().readValues(values);
        } else {
            profile = null;
        }
        cursor.close();
        return profile;
    }

    /**
     * Returns at once. The write runs later on the writer thread, so a read made straight after
     * may not see it yet.
     */
    public static void saveUser(UserProfile user) {
        writeHandler.post(() -> writeUser(user));
    }

    /**
     * Upsert keyed by user_id: counts matching rows, then updates or inserts. For a group, user.id
     * is negated for the duration of the write and restored afterwards. Example: a group with id
     * 42 is counted and updated under -42, and its id reads 42 again on return.
     */
    private static void writeUser(UserProfile user) {
        int id = user.id;
        if (user.isGroup) user.id = -user.id;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        user.writeValues(values);
        Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "users", "user_id", user.id), null);
        cursor.moveToNext();
        boolean rowExists = cursor.getInt(0) > 0;
        if (rowExists) {
            db.update("users", values, String.format("%s=?", "user_id"), new String[]{String.valueOf(user.id)});
        } else {
            db.insertOrThrow("users", null, values);
        }
        cursor.close();
        user.id = id;
    }
    
    /**
     * First finds the largest mid for the peer, then loads that row if it is not flagged deleted.
     * MAX returns one row even when the peer has no messages; its NULL reads as 0 here, so the
     * second query then looks for mid 0. A deleted newest message gives null rather than an older
     * one.
     */
    public static Message2 loadLastMessage(int peerId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor searchCursor = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s", "mid", "messages", "peer_id", peerId), null);
        if (searchCursor.moveToNext()) {
            int mid = searchCursor.getInt(0);
            searchCursor.close();
            Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s=0", "messages", "mid", mid, "deleted"), null);
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                Message2 message = new Message2().fromContentValues(values);
                cursor.close();
                return message;
            } else {
                cursor.close();
                return null;
            }
        } else {
            searchCursor.close();
            return null;
        }
    }

    /**
     * Builds one WHERE clause from the ids and cuts the trailing " OR " (4 characters). Example:
     * [5, 9] becomes "mid=5 OR mid=9". Deleted rows are left out. Results are keyed by peer id,
     * not mid, so loadConversations can match each last message to its conversation; two rows of
     * the same peer overwrite each other and the later row stays.
     */
    public static SparseArray<Message2> loadMessages(List<Integer> mids) {
        SparseArray<Message2> messages = new SparseArray<>();
        if (mids.isEmpty()) return messages;
        StringBuilder query = new StringBuilder();
        for (int mid : mids) {
            query.append(String.format("%s=%s OR ", "mid", mid));
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s AND %s=0", "messages", query.substring(0, Math.max(0, query.length() - 4)), "deleted"), null);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Message2 message = new Message2().fromContentValues(values);
            messages.put(message.peerId, message);
        }
        cursor.close();
        return messages;
    }

    /**
     * Has no deleted filter, so it also returns rows kept by deleteMessage's undelete branch.
     */
    public static Message2 loadMessage(int mid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "messages", "mid", mid), null);
        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Message2 message = new Message2().fromContentValues(values);
            cursor.close();
            return message;
        }
        cursor.close();
        return null;
    }

    /**
     * A key without "_" throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException. The values are compared as quoted literals, which SQLite converts to
     * numbers because both columns are INTEGER. The first match is returned, deleted or not.
     */
    public static Message2 loadMessageByKey(String key) {
        // ключ: "(from id)_(dateml)"
        String[] split = key.split("_");
        int fromId = Integer.parseInt(split[0]);
        long dateml = Long.parseLong(split[1]);
        Message2 message = new Message2();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s'", "messages", "from_id", fromId, "date", dateml), null);
        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            message.fromContentValues(values);
            cursor.close();
            return message;
        }
        cursor.close();
        return null;
    }

    /**
     * Largest mid across every peer, deleted rows included. An empty table gives NULL, read as 0.
     * loadAsync fetches updates after this id.
     */
    public static int getLastMessageId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT MAX(%s) FROM %s", "mid", "messages"), null);
        int mid = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return mid;
    }

    public static void saveMessage(Message2 message) {
        saveMessageThen(message, null);
    }

    /**
     * Messages already marked isFromDb, and hidden ones, are not written, and their callback is
     * not run. Otherwise the write runs on the writer thread, followed by the callback.
     */
    public static void saveMessageThen(Message2 message, Runnable callback) {
        if (message.isFromDb || message.hidden) return;
        writeHandler.post(() -> writeMessage(message, callback));
    }

    /**
     * Upsert keyed by mid. isFromDb is set before the callback, so later saves of the same object
     * are skipped. The callback runs on the writer thread, not the main thread.
     */
    private static void writeMessage(Message2 message, Runnable callback) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        message.toContentValues(values);
        Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "messages", "mid", message.id), null);
        cursor.moveToNext();
        boolean rowExists = cursor.getInt(0) > 0;
        if (rowExists) {
            db.update("messages", values, String.format("%s=?", "mid"), new String[]{String.valueOf(message.id)});
        } else {
            db.insertOrThrow("messages", null, values);
        }
        cursor.close();
        message.isFromDb = true;
        if (callback != null) callback.run();
    }

    /**
     * Reads the peer's stored rows flagged deleted=1 within the requested id range and appends
     * those not already listed. It then caches and re-saves senders missing from both caches and
     * sorts the list by time. Example: entries 100..120 with only ascending gives mid > 100; with
     * both flags it gives 100 < mid < 120. If the list has no Message2 entries, minId stays
     * MAX_VALUE and maxId MIN_VALUE, so neither bound matches any row.
     */
    public static void loadHistoryAround(List<ChatFragment.Entry> messages, int peerId, boolean ascending, boolean descending) {
        List<Message2> retMessages = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int minId = Integer.MAX_VALUE;
        int maxId = Integer.MIN_VALUE;
        for (ChatFragment.Entry entry : messages) {
            if (entry.item instanceof Message2) {
                if (((Message2) entry.item).id < minId) minId = ((Message2) entry.item).id;
                if (((Message2) entry.item).id > maxId) maxId = ((Message2) entry.item).id;
            }
        }
        String query = "";

        if (ascending) query += String.format(" AND %s > %s", "mid", minId);
        if (descending) query += String.format(" AND %s < %s", "mid", maxId);
        // The range text is appended after format because it has already been formatted.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s=1" + query, "messages", "peer_id", peerId, "deleted"), null);
        ContentValues values = new ContentValues();
        while (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            retMessages.add(new Message2().fromContentValues(values));
            values.clear();
        }
        cursor.close();
        mergeMessages(retMessages, messages);
        // After mergeMessages, retMessages holds only the rows just appended, so only their
        // senders are checked. Each id is listed once.
        List<Integer> toLoad = new ArrayList<>();
        for (Message2 m : retMessages) {
            if (!toLoad.contains(m.fromId) && userCache.get(m.fromId) == null && groupCache.get(m.fromId) == null)
                toLoad.add(m.fromId);
        }
        List<UserProfile> loadedUsers = loadUsers(toLoad);
        List<UserProfile> loadedGroups = new ArrayList<>();
        // Group profiles get their id negated and move to a separate list, so putUsers caches them
        // in groupCache and users in userCache.
        Iterator<UserProfile> iterator = loadedUsers.iterator();
        while (iterator.hasNext()) {
            UserProfile profile = iterator.next();
            if (!profile.isGroup) continue;
            profile.id = -profile.id;
            loadedGroups.add(profile);
            iterator.remove();
        }
        putUsers(loadedUsers, userCache);
        putUsers(loadedGroups, groupCache);
        // Date items use timestamp and every other entry is cast to Message2 and uses date, so any
        // other item type throws ClassCastException. Collections.sort is stable, so entries with
        // equal times keep their order.
        Collections.sort(messages, (a, b) -> {
            long distA = a.item instanceof ChatFragment.DateItem ? ((ChatFragment.DateItem) a.item).timestamp : ((Message2) a.item).date;
            long distB = b.item instanceof ChatFragment.DateItem ? ((ChatFragment.DateItem) b.item).timestamp : ((Message2) b.item).date;
            return Long.compare(distA, distB);
        });
    }

    /**
     * Compares each database message with every Message2 entry by id. A match is removed from
     * dbMessages. Otherwise the message is flagged deleted, loaded and pinned and appended to
     * orig. On return, dbMessages holds exactly the appended messages.
     */
    private static void mergeMessages(List<Message2> dbMessages, List<ChatFragment.Entry> orig) {
        Iterator<Message2> iterator = dbMessages.iterator();
        outer:
        while (iterator.hasNext()) {
            Message2 dbMessage = iterator.next();
            for (ChatFragment.Entry item : orig) {
                if (item.item instanceof Message2 && ((Message2) item.item).id == dbMessage.id) {
                    iterator.remove();
                    continue outer; // already shown: drop it and go on with the next one
                }
            }
            dbMessage.deleted = true;
            dbMessage.flags.isLoaded = true;
            dbMessage.flags.isPinned = true;
            orig.add(new ChatFragment.Entry(dbMessage));
        }
    }

    /**
     * Checks the cache, then the table. With no row, a default ViewState for the peer is cached at
     * once and queued for insert, so repeated calls return the same object before the write lands.
     */
    public static Conversation.ViewState getConversationSettings(int peerId) {
        Conversation.ViewState settings = settingsCache.get(peerId);
        if (settings != null) return settings;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "conversation_settings", "peer_id", peerId), null);
        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            settings = new Conversation.ViewState().readFromValues(values);
        } else {
            settings = new Conversation.ViewState(peerId);
            saveConversationSettings(settings);
        }
        settingsCache.put(peerId, settings);
        cursor.close();
        return settings;
    }

    /**
     * Uses the same OR clause as loadMessages, keyed by the peer id read from each row. Peers
     * without a row are absent. settingsCache is not touched.
     */
    public static SparseArray<Conversation.ViewState> loadConversationSettings(List<Integer> ids) {
        SparseArray<Conversation.ViewState> settings = new SparseArray<>();
        if (ids.isEmpty()) return settings;
        StringBuilder query = new StringBuilder();
        for (int id : ids) {
            query.append(String.format("%s=%s OR ", "peer_id", id));
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s", "conversation_settings", query.substring(0, Math.max(0, query.length() - 4))), null);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Conversation.ViewState s = new Conversation.ViewState().readFromValues(values);
            settings.put(s.peerId, s);
        }
        cursor.close();
        return settings;
    }

    public static void saveConversationSettings(Conversation.ViewState settings) {
        writeHandler.post(() -> writeConversationSettings(settings));
    }

    /**
     * Upsert keyed by peer_id. The cache is updated after the write, so later
     * getConversationSettings calls return this object.
     */
    private static void writeConversationSettings(Conversation.ViewState settings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        settings.writeToValues(values);
        Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "conversation_settings", "peer_id", settings.peerId), null);
        cursor.moveToNext();
        boolean rowExists = cursor.getInt(0) > 0;
        if (rowExists) {
            db.update("conversation_settings", values, String.format("%s=?", "peer_id"), new String[]{String.valueOf(settings.peerId)});
        } else {
            db.insertOrThrow("conversation_settings", null, values);
        }
        cursor.close();
        settingsCache.put(settings.peerId, settings);
    }

    /**
     * Runs on the caller's thread. With the undelete setting on, an existing unflagged message is
     * kept and only flagged deleted=1; loadHistoryAround later reads those rows back. In every
     * other case (setting off, no row, or already flagged) the row is removed, so deleting a
     * flagged message a second time erases it.
     */
    public static void deleteMessage(int mid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (AppSettings.isUndelete()) {
            Message2 message = loadMessage(mid);
            if (message != null && !message.deleted) {
                message.deleted = true;
                ContentValues values = new ContentValues();
                message.toContentValues(values);
                db.update("messages", values, String.format("%s=?", "mid"), new String[]{String.valueOf(mid)});
                Logger.log("im-cache", "Saved up " + mid + "!");
                return;
            }
        }
        db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "messages", "mid", mid));
    }

    /**
     * Returns at once; the upsert runs later on the writer thread.
     */
    public static void saveConversation(Conversation conversation) {
        writeHandler.post(() -> writeConversation(conversation));
    }

    /**
     * Upsert keyed by peer_id; the in-memory lists are not changed.
     */
    private static void writeConversation(Conversation conversation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        conversation.writeToValues(values);
        Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "conversations", "peer_id", conversation.peerId), null);
        cursor.moveToNext();
        boolean rowExists = cursor.getInt(0) > 0;
        if (rowExists) {
            db.update("conversations", values, String.format("%s=?", "peer_id"), new String[]{String.valueOf(conversation.peerId)});
        } else {
            db.insertOrThrow("conversations", null, values);
        }
        cursor.close();
    }

    /**
     * Searches memory only, checking conversations before favoriteConversations; returns null when
     * the peer is in neither list.
     */
    public static Conversation findConversation(int peerId) {
        for (Conversation conversation : conversations) {
            if (peerId != conversation.peerId) continue;
            return conversation;
        }
        for (Conversation conversation : favoriteConversations) {
            if (peerId != conversation.peerId) continue;
            return conversation;
        }
        return null;
    }

    /**
     * A row read from the table is not added to either list, so each call for a peer outside them
     * queries again. Returns null when there is no row.
     */
    public static Conversation loadConversation(int peerId) {
        Conversation cached = findConversation(peerId);
        if (cached != null) {
            return cached;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "conversations", "peer_id", peerId), null);
        Conversation result = null;
        ContentValues values = new ContentValues();
        if (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            result = new Conversation().readFromValues(values);
            values.clear();
        }
        cursor.close();
        return result;
    }

    /**
     * Reads up to count conversations, newest last_message_id first; with onlyUnreadDialogs only
     * unread >= 1 passes. Example: count 30 and the flag off gives "unread >= 0 ... LIMIT 30".
     * Settings and last messages are then attached through two batched queries, using map to find
     * each conversation by peer id.
     */
    public static List<Conversation> loadConversations(int count, boolean onlyUnreadDialogs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Conversation> retConv = new ArrayList<>();
        SparseArray<Conversation> map = new SparseArray<>();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s >= %s ORDER BY %s DESC LIMIT %s",
                "conversations", "unread", onlyUnreadDialogs ? 1 : 0, "last_message_id", count), null);
        ContentValues values = new ContentValues();
        while (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Conversation c = new Conversation().readFromValues(values);
            retConv.add(c);
            values.clear();
            map.put(c.peerId, c);
        }
        List<Integer> peerIds = new ArrayList<>(retConv.size());
        List<Integer> lastMessageIds = new ArrayList<>(retConv.size());
        for (Conversation c : retConv) {
            peerIds.add(c.peerId);
            lastMessageIds.add(c.lastMessageId);
        }
        SparseArray<Conversation.ViewState> settings = loadConversationSettings(peerIds);
        for (int i = 0; i < settings.size(); i++) {
            // Every settings row was filtered by one of peerIds, so map holds a conversation for
            // each key.
            map.get(settings.keyAt(i)).pushSettings = settings.valueAt(i);
        }
        SparseArray<Message2> messages = loadMessages(lastMessageIds);
        for (int i = 0; i < messages.size(); i++) {
            // Keys come from each message's peer id; the null check skips a peer with no
            // conversation in this batch.
            Conversation c = map.get(messages.keyAt(i));
            if (c != null)
                c.lastMessage = messages.valueAt(i);
        }
        cursor.close();
        return retConv;
    }

    /**
     * startFrom -1 anchors at the newest read message, 0 at the newest message, and any other
     * value is used as the mid itself. The main query takes rows with mid <= anchor, newest first,
     * then reverses them to ascending order. A negative offset splits the page. Example: count 20
     * and offset -5 give 15 rows at or below the anchor followed by up to 5 newer rows, all
     * ascending. A positive offset skips that many of the newest rows below the anchor.
     */
    public static ArrayList<Message2> loadMessagesPage(int peerId, int startFrom, int offset, int count) {
        ArrayList<Message2> retMsg = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (startFrom == -1) { // -1: start from the last read message
            Cursor cr = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s AND %s=%s", "mid", "messages", "peer_id", peerId, "unread", 0), null);
            // MAX returns a row even when nothing matches, with NULL read as 0, so without a match
            // startFrom becomes 0 and only rows with mid <= 0 are selected.
            if (!cr.moveToNext()) {
                cr.close();
                return retMsg;
            }
            startFrom = cr.getInt(0);
            cr.close();
        } else if (startFrom == 0) {
            Cursor cr = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s", "mid", "messages", "peer_id", peerId), null);
            if (!cr.moveToNext()) {
                cr.close();
                return retMsg;
            }
            startFrom = cr.getInt(0);
            cr.close();
        }
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s <= %s ORDER BY %s %s LIMIT %s OFFSET %s",
                "messages", "peer_id", peerId, "mid", startFrom, "mid", "DESC", offset < 0 ? count + offset : count, Math.max(0, offset)), null);
        ContentValues values = new ContentValues();
        while (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            retMsg.add(new Message2().fromContentValues(values));
            values.clear();
        }
        cursor.close();
        // The rows were fetched in descending order; reversing puts the oldest first.
        Collections.reverse(retMsg);
        if (offset < 0) { // negative offset: also fetch messages newer than startFrom
            cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s > %s ORDER BY %s %s LIMIT %s OFFSET %s",
                    "messages", "peer_id", peerId, "mid", startFrom, "mid", "ASC", -offset, 0), null);
            ContentValues cv = new ContentValues();
            List<Message2> newerMessages = new ArrayList<>();
            while (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                newerMessages.add(new Message2().fromContentValues(cv));
                cv.clear();
            }
            cursor.close();
            // The newer block is already ascending and is appended after the older page.
            retMsg.addAll(newerMessages);
        }

        if (!retMsg.isEmpty()) { // исключаем дубль закрепа
            Message2 message = retMsg.get(0);
            // The conversation may be missing from memory and the table, and then nothing is
            // removed.
            Conversation conv = loadConversation(peerId);
            // Only the first message is compared with pinnedMessageText, using its unique key.
            if (conv != null && Objects.equals(message.getUniqueKey(), conv.pinnedMessageText)) {
                retMsg.remove(0);
            }
        }

        return retMsg;
    }

    /**
     * Empties all five tables but keeps their schema; a null argument uses the current helper's
     * writable database. The in-memory lists and caches are not cleared.
     */
    public static void clearAll(SQLiteDatabase db) {
        if (db == null) db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s", "messages"));
        db.execSQL(String.format("DELETE FROM %s", "conversations"));
        db.execSQL(String.format("DELETE FROM %s", "users"));
        db.execSQL(String.format("DELETE FROM %s", "drafts"));
        db.execSQL(String.format("DELETE FROM %s", "conversation_settings"));
    }

    /**
     * Removes only the conversation row. Its messages, settings and draft stay, and the in-memory
     * lists are unchanged.
     */
    public static void deleteConversation(int peerId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "conversations", "peer_id", peerId));
    }

    /**
     * The unread-only filter comes from the app settings.
     */
    public static void load(boolean longPolling) {
        loadAsync(longPolling, AppSettings.isUnreadDialogs());
    }

    /**
     * Marks the cache unloaded at once, then on a new thread creates a helper, which waits until
     * the account is ready. It then loads 30 conversations, reads the highest stored mid and sets
     * loaded. It then hands that mid to LongPollManager.fetchUpdates with syncDialogs as the
     * callback, and posts refreshIfEmpty for each registered dialogs fragment.
     */
    public static void loadAsync(boolean longPolling, boolean onlyUnreadDialogs) {
        loaded = false;
        Thread thread = new Thread() {
            public void run() {
                dbHelper = new DatabaseHelper(SVApp.instance);
                loadFromDatabase(30, onlyUnreadDialogs);
                int lastMessageId = getLastMessageId();
                loaded = true;
                LongPollManager.fetchUpdates(lastMessageId, () -> syncDialogs(longPolling));
                for (DialogsFragment2 fragment : DialogsEventHandler.dialogFragments) {
                    UiHelper.mainHandler.post(fragment::refreshIfEmpty);
                }
            }

            private void syncDialogs(boolean longPolling) {
                // Long polling starts only when requested and a registered activity is resumed;
                // break keeps it to one start even if several are resumed.
                if (longPolling) {
                    for (MainActivity2 a : SVApp.activeListeners) {
                        if (a.isResumed()) {
                            LongPollManager.startLongPoll();
                            break;
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Loads conversations and then the profiles they need. These are the peer itself for user and
     * group conversations (negated for groups), the last message's sender, and the negated owner
     * of a channel. Duplicate ids are not removed, so one profile can be loaded and saved more
     * than once. The two lists are then rebuilt: pinned peers go to favoriteConversations in the
     * setting's order, and the rest keep database order.
     */
    public static void loadFromDatabase(int count, boolean onlyUnreadDialogs) {
        Stopwatch.startTracking("im-cache-load");
        Stopwatch.startTracking("im-cache-load-db");
        List<Conversation> retConv = loadConversations(count, onlyUnreadDialogs);
        Stopwatch.stopTracking("im-cache-load-db");
        String[] order = AppSettings.getPinnedPost().split(",");
        List<Integer> allIds = new ArrayList<>();
        for (Conversation conv : retConv) {
            if (conv.peerType.equals(PeerType.USER) || conv.peerType.equals(PeerType.GROUP))
                allIds.add(conv.peerType.equals(PeerType.GROUP) ? -conv.peerId : conv.peerId);
            if (conv.lastMessage != null) allIds.add(conv.lastMessage.fromId);
            if (conv.isChannel) allIds.add(-conv.ownerId);
        }
        List<UserProfile> loadedUsers = loadUsers(allIds);
        List<UserProfile> loadedGroups = new ArrayList<>();
        Iterator<UserProfile> iterator = loadedUsers.iterator();
        while (iterator.hasNext()) {
            UserProfile profile = iterator.next();
            if (!profile.isGroup) continue;
            profile.id = -profile.id;
            loadedGroups.add(profile);
            iterator.remove();
        }
        putUsers(loadedUsers, userCache);
        putUsers(loadedGroups, groupCache);
        conversations.clear();
        favoriteConversations.clear();
        // A conversation is added to favourites when its id is listed, so the check that follows
        // finds it and removes it from retConv. An id listed twice adds it twice.
        for (Iterator<Conversation> conversationIterator = retConv.iterator(); conversationIterator.hasNext(); ) {
            Conversation conv = conversationIterator.next();
            boolean remove = false;
            for (String id : order) {
                if (String.valueOf(conv.peerId).equals(id)) {
                    favoriteConversations.add(conv);
                }
            }
            for (Conversation conversation : favoriteConversations) {
                if (conversation != null && conversation.peerId == conv.peerId) {
                    conversation.lastMessage = conv.lastMessage; // keep the pinned copy's last message current
                    remove = true;
                    break;
                }
            }
            if (remove) {
                conversationIterator.remove();
            }
        }
        // Arrays.asList gives a list view of the same array, used for indexOf while sorting.
        List<String> itemsList = Arrays.asList(order);
        Collections.sort(favoriteConversations, (conv1, conv2) -> compareByOrder(itemsList, conv1, conv2));
        conversations.addAll(retConv);
        Stopwatch.stopTracking("im-cache-load");
    }

    /**
     * Orders by position in the pinned list. Example: for "5,3", peer 3 scores 1 - 0 against peer
     * 5, so 5 sorts first.
     */
    private static int compareByOrder(List<String> order, Conversation conv1, Conversation conv2) {
        return order.indexOf(String.valueOf(conv1.peerId)) - order.indexOf(String.valueOf(conv2.peerId));
    }

    /**
     * Caches each profile under getOwnerId and also queues a write, so every profile passed in,
     * even one just read from the database, is written again.
     */
    public static void putUsers(List<UserProfile> profiles, LruCache<Integer, UserProfile> cache) {
        for (UserProfile profile : profiles) {
            cache.put(profile.getOwnerId(), profile);
            saveUser(profile);
        }
    }

    /**
     * Opens the per-account database, creates the latest schema on first use and applies migration
     * steps for older files.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade for files at an older version.
         */
        private static final int VERSION = 9;

        DatabaseHelper(Context context) {
            super(context, dbFileName(), null, VERSION);
        }

        /**
         * Blocks the calling thread, polling every 100 ms until AccountManager.isReady; an
         * interrupt is logged and the wait continues. Example: account 123 with dbSuffix 2 gives
         * messages_123_2.db; no current account gives messages_0.db.
         */
        private static String dbFileName() {
            while (!AccountManager.isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int id = AccountManager.getCurrentAccount() != null ? AccountManager.getCurrentId() : 0;
            return "messages_" + id + (ImCache.dbSuffix != 0 ? "_" + ImCache.dbSuffix : "") + ".db";
        }

        /**
         * Runs only for a new file and creates all five tables with every column the migrations
         * add.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER DEFAULT 0," +
                            "%s INTEGER DEFAULT 0," +
                            "%s TEXT)",
                    "messages",
                    "_id", "date", "update_time", "from_id", "is_out", "mid", "peer_id", "text",
                    "local_id", "fwd_message", "is_important", "rand_id", "attachments",
                    "reply_message", "is_hidden", "unread", "action", "action_member_id",
                    "action_text", "deleted", "first_dialog_message", "part"));

            db.execSQL(String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT)",
                    "conversations",
                    "_id", "peer_id", "type", "in_read", "out_read", "last_message", "unread",
                    "can_write", "title", "pinned_message", "member_count", "photo_50",
                    "photo_100", "photo_200", "can_invite", "can_change_info", "can_change_pin",
                    "can_see_invite_link", "can_change_invite_link", "is_channel", "owner_id",
                    "no_sound", "push_disabled", "push_disabled_until", "last_message_id", "state"));
            db.execSQL(String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER)",
                    "users",
                    "_id", "user_id", "first_name", "last_name", "is_female", "blacklisted_by_me",
                    "blacklisted", "friend_status", "username", "photo_50", "photo_100",
                    "photo_200", "verified", "name", "type", "is_group", "status", "description",
                    "is_closed", "can_access_closed", "can_message", "is_memeber", "is_admin",
                    "can_send_friend_request", "member_count", "first_name_acc", "last_name_acc",
                    "first_name_ins", "last_name_ins", "can_call"));
            createSettingsTable(db);
            createDraftsTable(db);
        }

        /**
         * Called from both onCreate and onUpgrade, so new and migrated files get the same drafts
         * table.
         */
        private void createDraftsTable(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT)",
                    "drafts",
                    "_id", "peer_id", "text", "attachments", "reply_message", "pings"));
        }

        /**
         * Called from both onCreate and onUpgrade; it already includes scroll_last_id with default
         * -1 and scroll_offset.
         */
        private void createSettingsTable(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER DEFAULT -1," +
                            "%s REAL)",
                    "conversation_settings",
            "_id", "peer_id", "pin_hidden", "scroll_last_id", "scroll_offset"));
        }

        /**
         * Steps are guarded by oldVersion < n and run in ascending order, so a file at an old
         * version passes through each later step. Example: from 6, steps 7, 8 and 9 run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "messages", "deleted"));
            }
            if (oldVersion < 3) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT 'in'", "conversations", "state"));
            }
            if (oldVersion < 4) {
                createSettingsTable(db);
            }
            if (oldVersion < 5) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "users", "can_call"));
            }
            if (oldVersion < 6) {
                createDraftsTable(db);
            }
            if (oldVersion < 7) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "messages", "first_dialog_message"));
            }
            if (oldVersion < 8) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", "conversation_settings", "scroll_last_id"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL", "conversation_settings", "scroll_offset"));
            }
            if (oldVersion < 9) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", "messages", "part"));
            }
        }
    }
}
