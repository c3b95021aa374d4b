/*
 * Keeps a local SQLite cache of messages and conversations through static methods that share one
 * Helper. The Helper creates both tables on first open. Writers fill ContentValues through each
 * model's serialize, and readers hand cursors to deserialize, so the column names in onCreate must
 * match the keys those methods use.
 */
package ru.quavorio.sovalite.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;

public class ImCache implements ImConstants {
    /**
     * Created once when the class loads, so the database stays bound to whichever account was
     * current at that moment.
     */
    private static Helper helper = new Helper(SVApp.instance);

    /**
     * Get message from DB
     * @param id Message's ID
     */
    public static Message getMessage(int id){
        Message message = new Message();
        // The row is matched on mid, not _id. The cursor is passed on without being moved and is
        // closed only after deserialize returns, so deserialize must read it first.
        Cursor c = helper.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s='%s'", "messages", "mid", id), null);
        message.deserialize(c);
        c.close();
        return message;
    }

    /**
     * Get maximum saved message ID
     */
    public static int getMaxMessageId(){
        int max = 0;
        // The aggregate query returns a single row, so the loop body runs once and its column 0
        // becomes the result.
        Cursor c = helper.getReadableDatabase().rawQuery(String.format("SELECT MAX(%s) FROM %s", "mid", "messages"), null);
        while (c.moveToNext()){
            max = c.getInt(0);
        }
        c.close();
        return max;
    }

    /**
     * Save message
     * @param message Message
     */
    public static void saveMessage(Message message){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        message.serialize(v);
        // Throws on a failed insert instead of returning -1. Only _id is a primary key, so saving
        // a message with an existing mid adds a second row.
        db.insertOrThrow("messages", null, v);
    }

    public static void deleteMessage(Message message){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "messages", "mid", message.id));
    }

    public static void updateConversation(Conversation c){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        c.serialize(v);
        // peer_id is compared unquoted. If no row matches, nothing is written, because update
        // never inserts, so a new conversation has to go through saveConversation.
        db.update("conversations", v, String.format("%s=%s", "peer_id", c.peerId), null);
    }

    public static void saveConversation(Conversation c){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        c.serialize(v);
        db.insertOrThrow("conversations", null, v);
    }

    public static void deleteConversation(Conversation c){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row with this peer_id and leaves the messages table untouched.
        db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "conversations", "peer_id", c.peerId));
    }

    public static void clearConversations(){
        SQLiteDatabase db = helper.getReadableDatabase();
        db.execSQL(String.format("DELETE FROM %s", "conversations"));
    }

    /**
     * Get all conversations from cache
     */
    public static List<Conversation> getConversationsFromCache(){
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Conversation> conversations = new ArrayList<>();
        Cursor c = db.rawQuery(String.format("SELECT * FROM %s", "conversations"), null);
        while (c.moveToNext()){
            // Each row becomes a fresh Conversation, in cursor order. An empty table gives an
            // empty list, never null.
            conversations.add(new Conversation().deserialize(c));
        }
        c.close();
        return conversations;
    }

    /**
     * Delete everything
     */
    public static void clear(){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Empties both tables but keeps their schema and the database file.
        db.execSQL(String.format("DELETE FROM %s", "messages"));
        db.execSQL(String.format("DELETE FROM %s", "conversations"));
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(@Nullable Context base) {
            // The file name ends with the current account's id, which gives each account its own
            // database.
            super(base, "im.db_" + AccountsManager.getCurrent().id, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                // Both tables get an INTEGER PRIMARY KEY _id, which SQLite fills in when an insert
                // leaves it out. The other columns must match the keys written by serialize.
                db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT)",
                        "messages", "_id", "DATE_FORMAT", "from_id", "is_out", "mid", "peer_id", "text", "local_id", "fwd_message", "is_important", "rand_id", "attachments", "reply_message", "is_hidden", "unread", "action", "action_member_id", "action_text"));
                db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)",
                        "conversations", "_id", "peer_id", "type", "in_read", "out_read", "last_message", "unread", "can_write", "title", "pinned_message", "member_count", "photo_50", "photo_100", "photo_200", "can_invite", "can_change_info", "can_change_pin", "can_see_invite_link", "can_change_invite_link", "is_channel", "owner_id", "no_sound", "push_disabled", "push_disabled_until"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
