/*
 * Keeps a per-account SQLite cache of messages, conversations, user and group profiles,
 * per-conversation settings and chat drafts, alongside in-memory lists of conversations and
 * profile maps that the UI reads. The database file is picked from the current account id and
 * groupId; switchCache and setGroupId replace the shared helper and empty the in-memory state, and
 * loadConversationsAsync then reads conversations, their settings, last messages and profiles,
 * passes the highest cached message id to LongPoll and notifies dialog fragments. Upserts of
 * messages, profiles, conversations and settings are queued on one background handler thread,
 * while reads, drafts and deletes run on the caller's thread. Every query goes through the static
 * helper, so a load or switch must assign it before any other call.
 */
package ru.quavorio.sovalite.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.fragments.messages.DialogsFragment;
import ru.quavorio.sovalite.im.CachingListener;
import ru.quavorio.sovalite.im.ConversationType;
import ru.quavorio.sovalite.im.ImConstants;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.span.PingSpan;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.Stopwatch;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.writebar.WritebarWrapper;

public class ImCache implements ImConstants {
	public static final String TAG = "im-cache";
	/**
	 * Shared by every query; replaced wholesale by switchCache and loadConversationsAsync, so
	 * queries already holding the old database keep using the previous file.
	 */
	private static Helper helper;
	/**
	 * Set true once a load from disk finishes and reset to false when switchCache reloads.
	 */
	public static boolean loadedCache = false;

	/**
	 * Zero means no group, which leaves the group suffix out of the database file name.
	 */
	public static int groupId;
	/**
	 * One worker thread runs all queued upserts in the order they were posted, so a later save of
	 * the same row sees the earlier insert and turns into an update.
	 */
	private static HandlerThread handlerThread = new HandlerThread("im-cache-thread");
	static {
		// The thread must be started before getLooper is called while the handler below is built,
		// which is why this block sits between the two field initializers.
		handlerThread.start();
	}
	private static Handler handler = new Handler(handlerThread.getLooper());

	/**
	 * Does nothing when the id is unchanged; otherwise it points the cache at the group's own file
	 * and reloads with start false, so the load callback does not start LongPoll.
	 */
	public static void setGroupId(int groupId) {
		if (groupId == ImCache.groupId) return;
		ImCache.groupId = groupId;
		switchCache(true, false);
	}

	/**
	 * Opens the cache at schema version 6; the file name is computed once, when the helper is
	 * constructed.
	 */
	private static class Helper extends SQLiteOpenHelper {
		Helper(@Nullable Context context) {
			super(context, getCacheFile(), null, 6);
		}

		/**
		 * Polls every 100 ms until accounts are loaded, so building a Helper blocks its thread
		 * until then. Example: account 5 with groupId 0 gives "messages_5.db", and with groupId 12
		 * gives "messages_5_12.db"; with no current account the uid part is 0.
		 */
		private static String getCacheFile() {
			while (!AccountsManager.isAccountsLoaded) try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int uid = AccountsManager.getCurrent() != null ? AccountsManager.getCurrentId() : 0;
			return "messages_" + uid + (groupId != 0 ? ("_" + groupId) : "") + ".db";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh databases get the final schema directly, including the columns and tables that
			// onUpgrade adds for older versions.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s TEXT,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s TEXT,%s INTEGER DEFAULT 0)",
					"messages", "_id", "date", "update_time", "from_id", "is_out", "mid", "peer_id", "text", "local_id", "fwd_message", "is_important", "rand_id", "attachments", "reply_message", "is_hidden", "unread", "action", "action_member_id", "action_text", "deleted"));
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT)",
					"conversations", "_id", "peer_id", "type", "in_read", "out_read", "last_message", "unread", "can_write", "title", "pinned_message", "member_count", "photo_50", "photo_100", "photo_200", "can_invite", "can_change_info", "can_change_pin", "can_see_invite_link", "can_change_invite_link", "is_channel", "owner_id", "no_sound", "push_disabled", "push_disabled_until", "last_message_id", "state"));
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER)",
					"users", "_id", "user_id", "first_name", "last_name", "is_female", "blacklisted_by_me", "blacklisted", "friend_status", "username", "photo_50", "photo_100", "photo_200", "verified", "name", "type", "is_group", "status", "description", "is_closed", "can_access_closed", "can_message", "is_memeber", "is_admin", "can_send_friend_request", "member_count", "first_name_acc", "last_name_acc", "first_name_ins", "last_name_ins", "can_call"));
			// The settings and drafts tables come from the same helpers onUpgrade uses, so new and
			// upgraded files end up with identical definitions.
			createSettingsTable(db);
			createDraftsTable(db);
		}

		private void createDraftsTable(SQLiteDatabase db) {
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s TEXT)",
					"drafts", "_id", "peer_id", "text", "attachments", "reply_message", "pings"));
		}

		private void createSettingsTable(SQLiteDatabase db) {
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s INTEGER,%s INTEGER)",
					"conversation_settings", "_id", "peer_id",
					"pin_hidden"));
		}

		/**
		 * Each step checks only oldVersion, so steps run in ascending order from the first one
		 * missing. Example: a version 3 file gets the settings table, then the can_call column,
		 * then the drafts table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2)
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "messages", "deleted"));
			if (oldVersion < 3)
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT 'in'", "conversations", "state"));
			if (oldVersion < 4)
				createSettingsTable(db);
			if (oldVersion < 5)
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "users", "can_call"));
			if (oldVersion < 6)
				createDraftsTable(db);
		}
	}

	/**
	 * Uses two queries: the highest mid stored for the peer, then that row only if its deleted
	 * flag is 0. When the newest row is flagged deleted it returns null rather than falling back
	 * to an older message.
	 */
	public static Message getLastMessage(int peerId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s", "mid", "messages", "peer_id", peerId), null);
		if (c.moveToNext()) {
			int mid = c.getInt(0);
			c.close();
			c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s=0", "messages", "mid", mid, "deleted"), null);
			if (c.moveToNext()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				Message message = new Message().deserialize(contentValues);
				c.close();
				return message;
			}
		}
		c.close();
		return null;
	}

	/**
	 * Builds one OR chain over the ids and trims the trailing " OR " (4 characters). Example: [10,
	 * 20] becomes "mid=10 OR mid=20". An empty list returns at once, before any query is built.
	 * Results are keyed by the message's peerId, so a later row for the same peer replaces an
	 * earlier one.
	 */
	public static SparseArray<Message> getLastMessages(List<Integer> messages) {
		SparseArray<Message> output = new SparseArray<>();
		if (messages.isEmpty()) return output;
		StringBuilder where = new StringBuilder();
		for (int i : messages) {
			where.append(String.format("%s=%s OR ", "mid", i));
		}
		Cursor c = helper.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s AND %s=0", "messages", where.substring(0, Math.max(0, where.length() - 4)), "deleted"), null);
		while (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			Message msg = new Message().deserialize(contentValues);
			output.put(msg.peerId, msg);
		}
		c.close();
		return output;
	}

	/**
	 * Returns the row whatever its deleted flag is; deleteMessage and applyDraft rely on this
	 * lookup.
	 */
	public static Message getMessage(int id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "messages", "mid", id), null);
		if (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			Message message = new Message().deserialize(contentValues);
			c.close();
			return message;
		}
		c.close();
		return null;
	}

	/**
	 * Expects "fromId_date", for example "42_1600", which matches from_id 42 and date 1600 and
	 * returns the first such row. A string without an underscore or with non-numeric parts throws
	 * before any query is run.
	 */
	public static Message getMessageByCacheId(String id) {
		String[] split = id.split("_");
		int fromId = Integer.parseInt(split[0]);
		long date = Long.parseLong(split[1]);
		Message output = new Message();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s'", "messages", "from_id", fromId, "date", date), null);
		if (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			output.deserialize(contentValues);
			c.close();
			return output;
		}
		c.close();
		return null;
	}

	/**
	 * Looks up the row by the stored user_id, which for group profiles is the sign-flipped id
	 * written by saveProfile.
	 */
	public static UserProfile getProfile(int id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "users", "user_id", id), null);
		if (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			UserProfile profile = new UserProfile().deserialize(contentValues);
			c.close();
			return profile;
		}
		c.close();
		return null;
	}

	/**
	 * Runs one query per id and skips ids with no row, so the result can be shorter than the
	 * input; order follows the input.
	 */
	public static List<UserProfile> getProfiles(List<Integer> ids) {
		List<UserProfile> list = new ArrayList<>();
		for (int i : ids) {
			UserProfile profile = getProfile(i);
			if (profile != null) list.add(profile);
		}
		return list;
	}

	/**
	 * Queued upsert keyed by peer_id: it counts matching rows, then updates or inserts. The caller
	 * returns before the write happens.
	 */
	public static void saveConversationSettings(Conversation.Settings settings) {
		handler.post(() -> {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			settings.serialize(contentValues);
			boolean isExists = false;
			Cursor c = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "conversation_settings", "peer_id", settings.peerId), null);
			c.moveToNext();
			isExists = c.getInt(0) > 0;
			if (isExists)
				db.update("conversation_settings", contentValues, String.format("%s=?", "peer_id"), new String[]{String.valueOf(settings.peerId)});
			else
				db.insertOrThrow("conversation_settings", null, contentValues);
			c.close();
		});
	}

	/**
	 * On the worker thread it flips the sign of a group's userId so the row is stored with the
	 * negated id, then restores the saved value once the write is done.
	 */
	public static void saveProfile(UserProfile profile) {
		handler.post(() -> {
			int id = profile.userId;
			if (profile.isGroup) profile.userId = -profile.userId;

			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			profile.serialize(contentValues);
			boolean isExists = false;
			Cursor c = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "users", "user_id", profile.userId), null);
			c.moveToNext();
			isExists = c.getInt(0) > 0;
			if (isExists)
				db.update("users", contentValues, String.format("%s=?", "user_id"), new String[]{String.valueOf(profile.userId)});
			else
				db.insertOrThrow("users", null, contentValues);
			c.close();
			profile.userId = id;
		});
	}

	/**
	 * In-memory profile maps keyed by getPeerId(); switchCache empties both.
	 */
	public static SparseArray<UserProfile> userProfiles = new SparseArray<>();
	public static SparseArray<UserProfile> groupProfiles = new SparseArray<>();
	/**
	 * Each profile is stored in the given map and also queued for saveProfile, so profiles that
	 * were just read from the database are written back as well.
	 */
	public static void addUserProfiles(List<UserProfile> profiles, SparseArray<UserProfile> endpoint) {
		for (UserProfile uProfile : profiles) {
			endpoint.put(uProfile.getPeerId(), uProfile);
			saveProfile(uProfile);
		}
	}

	/**
	 * Runs synchronously and always deletes the peer's existing draft first, so an empty writebar
	 * with no text, no attachments and no reply leaves no draft at all. Ping spans are stored as
	 * character offsets: a span over characters 0 to 5 becomes {"id":…, "start":0, "end":5}. Each
	 * attachment is stored as {"type": T, T: its JSON}.
	 */
	public static void saveDraft(ChatFragment fragment, WritebarWrapper writebar, int peerId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "drafts", "peer_id", peerId));
		if (writebar.getEditText().getText().length() == 0 && writebar.getAttaches().isEmpty() && fragment.getReplyMessage() == null) return;
		ContentValues values = new ContentValues();
		Editable text = writebar.getEditText().getText();
		values.put("peer_id", peerId);
		values.put("text", text.toString());
		try {
			JSONArray jPings = new JSONArray();
			for (PingSpan span : text.getSpans(0, text.length(), PingSpan.class)) {
				jPings.put(new JSONObject()
					.put("id", span.pingId)
					.put("start", text.getSpanStart(span))
					.put("end", text.getSpanEnd(span))
				);
			}
			values.put("pings", jPings.toString());

			JSONArray jAttaches = new JSONArray();
			for (Attachment attachment : writebar.getAttaches()) {
				jAttaches.put(new JSONObject()
					.put("type", attachment.getJsonType())
					.put(attachment.getJsonType(), attachment.serializeToJson())
				);
			}
			values.put("attachments", jAttaches.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message replyMessage = fragment.getReplyMessage();
		// The reply message is cached through saveMessage so that applyDraft can find it by id
		// later. A reply whose id is 0 is not recorded.
		if (replyMessage != null && replyMessage.id != 0) {
			saveMessage(replyMessage);
			values.put("reply_message", replyMessage.id);
		}
		db.insertOrThrow("drafts", null, values);
	}

	/**
	 * Reads the draft on a new thread and posts each UI change to the UI handler in this order:
	 * the text, then each attachment separately, then the reply. A reply id with no cached row
	 * passes null to setReplyMessage.
	 */
	public static void applyDraft(ChatFragment cf, WritebarWrapper writeBar, int peerId) {
		new Thread() {
			@Override
			public void run() {
				SQLiteDatabase db = helper.getReadableDatabase();
				Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "drafts", "peer_id", peerId), null);
				if (c.moveToNext()) {
					try {
						ContentValues values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, values);
						SpannableString text = new SpannableString(values.getAsString("text"));
						JSONArray jPings = new JSONArray(values.getAsString("pings"));
						for (int i = 0; i < jPings.length(); i++) {
							JSONObject object = jPings.getJSONObject(i);
							PingSpan span = new PingSpan(object.getInt("id"));
							// Span offsets are reapplied exactly as saved, so they must still fit
							// inside the saved text.
							text.setSpan(span, object.getInt("start"), object.getInt("end"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						ViewUtils.uiHandler.post(() -> writeBar.getEditText().setText(text));

						JSONArray jAttaches = new JSONArray(values.getAsString("attachments"));
						for (int i = 0; i < jAttaches.length(); i++) {
							JSONObject object = jAttaches.getJSONObject(i);
							ViewUtils.uiHandler.post(() -> writeBar.addAttachment(Attachment.parse(object)));
						}

						Integer replyMsgId = values.getAsInteger("reply_message");
						if (replyMsgId != null) {
							Message msg = getMessage(replyMsgId);
							ViewUtils.uiHandler.post(() -> cf.setReplyMessage(msg));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				c.close();
				interrupt();
			}
		}.start();
	}

	/**
	 * Skips messages already flagged as cached. The flag is set only after the queued write runs,
	 * so two calls made before that both queue a write, and the second finds the row and updates
	 * it.
	 */
	public static void saveMessage(Message message) {
		if (message.cached) return;
		handler.post(() -> {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			message.serialize(contentValues);
			boolean isExists = false;
			Cursor c = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "messages", "mid", message.id), null);
			c.moveToNext();
			isExists = c.getInt(0) > 0;
			if (isExists)
				db.update("messages", contentValues, String.format("%s=?", "mid"), new String[]{String.valueOf(message.id)});
			else
				db.insertOrThrow("messages", null, contentValues);
			c.close();
			message.cached = true;
		});
	}

	/**
	 * Gives the highest cached mid over all peers, or 0 when the query yields no row;
	 * loadConversationsAsync hands this value to LongPoll.
	 */
	public static int getMaxMessageId() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT MAX(%s) FROM %s", "mid", "messages"), null);
		int max = 0;
		if (c.moveToNext()) max = c.getInt(0);
		c.close();
		return max;
	}

	/**
	 * Finds the lowest and highest non-service message ids. afterIdIncluded keeps only deleted
	 * rows above the lowest, and beforeIdIncluded only those below the highest. Example: ids 100,
	 * 105 and 110 with both flags set match deleted rows where 100 < mid < 110. With a flag set
	 * and no non-service items, the sentinel bounds match no rows.
	 */
	public static void insertUndeleted(List<ChatFragment.MessageItem> messages, int peerId, boolean afterIdIncluded, boolean beforeIdIncluded) {
		List<Message> undeletedList = new ArrayList<>();
		SQLiteDatabase db = helper.getReadableDatabase();
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (ChatFragment.MessageItem message : messages) {
			if (!message.isService) {
				if (message.msg.id < min) min = message.msg.id;
				if (message.msg.id > max) max = message.msg.id;
			}
		}
		String where = "";
		if (afterIdIncluded) where += String.format(" AND %s > %s", "mid", min);
		if (beforeIdIncluded) where += String.format(" AND %s < %s", "mid", max);
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s=1" + where, "messages", "peer_id", peerId, "deleted"), null);
		ContentValues contentValues = new ContentValues();
		while (c.moveToNext()) {
			// The values object is reused and cleared after each row, so columns from one row
			// never carry over into the next.
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			undeletedList.add(new Message().deserialize(contentValues));
			contentValues.clear();
		}
		c.close();

		addAllUndeleted(undeletedList, messages);

		// Gathers each distinct sender not yet in either in-memory map, so only missing profiles
		// are read from the database.
		List<Integer> fromIds = new ArrayList<>();
		for (Message message : undeletedList) {
			if (!fromIds.contains(message.fromId)
					&& ImCache.userProfiles.get(message.fromId) == null
					&& ImCache.groupProfiles.get(message.fromId) == null)
				fromIds.add(message.fromId);
		}
		List<UserProfile> dbProfiles = getProfiles(fromIds);
		List<UserProfile> dbGroupProfiles = new ArrayList<>();
		for (Iterator<UserProfile> iterator = dbProfiles.iterator(); iterator.hasNext(); ) {
			UserProfile profile = iterator.next();
			if (profile.isGroup) {
				// Group rows are stored with a negated id, so the sign is flipped back before the
				// profile goes into groupProfiles.
				profile.userId = -profile.userId;
				dbGroupProfiles.add(profile);
				iterator.remove();
			}
		}
		addUserProfiles(dbProfiles, ImCache.userProfiles);
		addUserProfiles(dbGroupProfiles, ImCache.groupProfiles);

		// Service items sort by serviceTimestamp and other items by message date; Collections.sort
		// is stable, so items with equal times keep their relative order.
		Collections.sort(messages, (u1, u2) -> {
			long time1 = u1.isService ? u1.serviceTimestamp : u1.msg.date;
			long time2 = u2.isService ? u2.serviceTimestamp : u2.msg.date;
			return Long.compare(time1, time2);
		});
	}

	/**
	 * Removes from undeletedList every message already shown under the same id and appends the
	 * rest as standalone items marked undeleted. The caller then sees only the appended messages
	 * when it collects senders.
	 */
	private static void addAllUndeleted(List<Message> undeletedList, List<ChatFragment.MessageItem> messages) {
		outer:
		for (Iterator<Message> iterator = undeletedList.iterator(); iterator.hasNext(); ) {
			Message message = iterator.next();
			for (ChatFragment.MessageItem message1 : messages) {
				if (message1.isService) continue;
				if (message1.msg.id == message.id) {
					iterator.remove();
					continue outer;
				}
			}
			ChatFragment.MessageItem item = new ChatFragment.MessageItem();
			item.msg = message;
			item.isFirst = true;
			item.isLast = true;
			item.undeleted = true;
			messages.add(item);
		}
	}

	/**
	 * Uses the same OR-chain scheme as getLastMessages. Peers without a stored row are simply
	 * absent from the result.
	 */
	public static SparseArray<Conversation.Settings> getConversationsSettings(List<Integer> peerIds) {
		SparseArray<Conversation.Settings> output = new SparseArray<>();
		if (peerIds.isEmpty()) return output;
		StringBuilder where = new StringBuilder();
		for (int i : peerIds) {
			where.append(String.format("%s=%s OR ", "peer_id", i));
		}
		Cursor c = helper.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s", "conversation_settings", where.substring(0, Math.max(0, where.length() - 4))), null);
		while (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			Conversation.Settings s = new Conversation.Settings().deserialize(contentValues);
			output.put(s.peerId, s);
		}
		c.close();
		return output;
	}

	/**
	 * When the peer has no row, it returns default settings and queues them for saving, so later
	 * reads find a stored row.
	 */
	public static Conversation.Settings getConversationSettings(int peerId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "conversation_settings", "peer_id", peerId), null);
		Conversation.Settings settings;
		if (c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			settings = new Conversation.Settings().deserialize(contentValues);
		} else {
			settings = new Conversation.Settings(peerId);
			saveConversationSettings(settings);
		}
		c.close();
		return settings;
	}

	/**
	 * With undelete enabled, an existing message that is not yet flagged is marked deleted and
	 * kept for insertUndeleted. In every other case the row is removed, including a second delete
	 * of a message that is already flagged.
	 */
	public static void deleteMessage(int messageId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (Prefs.isUndeleteEnabled()) {
			Message message = getMessage(messageId);
			if (message != null && !message.deleted) {
				message.deleted = true;

				ContentValues contentValues = new ContentValues();
				message.serialize(contentValues);
				db.update("messages", contentValues, String.format("%s=?", "mid"), new String[]{String.valueOf(messageId)});
				Logger.d(TAG, "Saved up " + messageId + "!");
				return;
			}
		}
		db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "messages", "mid", messageId));
	}

	public static void deleteConversation(int peerId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "conversations", "peer_id", peerId));
	}

	/**
	 * Same effect as the peer-id overload; the value is quoted here, which SQLite compares against
	 * the integer column after conversion.
	 */
	public static void deleteConversation(Conversation conversation) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "conversations", "peer_id", conversation.peerId));
	}

	/**
	 * Queued upsert keyed by peer_id, using the same count-then-update-or-insert steps as the
	 * other save methods.
	 */
	public static void saveConversation(Conversation conversation) {
		handler.post(() -> {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			conversation.serialize(contentValues);
			boolean isExists = false;
			Cursor c = db.rawQuery(String.format("SELECT count(*) FROM %s WHERE %s=%s", "conversations", "peer_id", conversation.peerId), null);
			c.moveToNext();
			isExists = c.getInt(0) > 0;
			if (isExists)
				db.update("conversations", contentValues, String.format("%s=?", "peer_id"), new String[]{String.valueOf(conversation.peerId)});
			else
				db.insertOrThrow("conversations", null, contentValues);
			c.close();
		});
	}

	public static void clearConversations() {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.execSQL(String.format("DELETE FROM %s", "conversations"));
	}

	/**
	 * Returns null when there is no row. Unlike getConversationsFromCache, it does not attach
	 * settings or the last message.
	 */
	public static Conversation getConversation(int peerId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", "conversations", "peer_id", peerId), null);
		ContentValues contentValues = new ContentValues();
		Conversation conversation = null;
		if (c.moveToNext()) {
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			conversation = new Conversation().deserialize(contentValues);
			contentValues.clear();
		}
		c.close();
		return conversation;
	}

	/**
	 * Works in three stages: all conversation rows, then one batched settings query, then one
	 * batched last-message query. Both batches are matched back through the peer-keyed sparse
	 * array. Settings are only fetched for peers that were listed, so their keys exist there; last
	 * messages for unknown peers are ignored.
	 */
	public static List<Conversation> getConversationsFromCache() {
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Conversation> conversations = new ArrayList<>();
		SparseArray<Conversation> sparse = new SparseArray<>();
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s", "conversations"), null);
		ContentValues contentValues = new ContentValues();
		while (c.moveToNext()) {
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			Conversation conversation = new Conversation().deserialize(contentValues);
			conversations.add(conversation);
			contentValues.clear();
			sparse.put(conversation.peerId, conversation);
		}
		List<Integer> peerIds = new ArrayList<>(conversations.size());
		List<Integer> lastMessagesIds = new ArrayList<>(conversations.size());
		for (Conversation conversation : conversations) {
			peerIds.add(conversation.peerId);
			lastMessagesIds.add(conversation.lastMessageId);
		}

		SparseArray<Conversation.Settings> conversationSettings = ImCache.getConversationsSettings(peerIds);
		for (int i = 0; i < conversationSettings.size(); i++) {
			sparse.get(conversationSettings.keyAt(i)).settings = conversationSettings.valueAt(i);
		}

		SparseArray<Message> lastMessages = ImCache.getLastMessages(lastMessagesIds);
		for (int i = 0; i < lastMessages.size(); i++) {
			Conversation conversation = sparse.get(lastMessages.keyAt(i));
			if (conversation != null) conversation.lastMessage = lastMessages.valueAt(i);
		}
		c.close();
		return conversations;
	}

	/**
	 * A startId of -1 starts at the newest read message (unread=0), and 0 at the newest message of
	 * any kind. A negative count lowers the bound and the offset becomes 0: startId 500, count
	 * -20, limit 40 selects up to 40 rows with mid ≤ 480. A positive count is an OFFSET: startId
	 * 500, count 10, limit 20 skips the 10 newest rows at or below 500. Rows are read newest first
	 * and then reversed, so the result runs oldest first.
	 */
	public static ArrayList<Message> getMessagesFromCache(int peerId, int startId, int count, int limit) {
		ArrayList<Message> messages = new ArrayList<>();
		SQLiteDatabase db = helper.getReadableDatabase();
		if (startId == -1) {
			Cursor c = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s AND %s=%s",
					"mid", "messages", "peer_id", peerId, "unread", 0), null);
			if (c.moveToNext()) {
				startId = c.getInt(0);
				c.close();
			} else {
				c.close();
				return messages;
			}
		} else if (startId == 0) {
			Cursor c = db.rawQuery(String.format("SELECT MAX(%s) FROM %s WHERE %s=%s",
					"mid", "messages", "peer_id", peerId), null);
			if (c.moveToNext()) {
				startId = c.getInt(0);
				c.close();
			} else {
				c.close();
				return messages;
			}
		}
		long realId = startId;
		if (count < 0) {
			realId += count;
			count = 0;
		}
		Cursor c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s AND %s <= %s ORDER BY %s %s LIMIT %s OFFSET %s",
				"messages", "peer_id", peerId, "mid", realId, "mid", "DESC", limit, count), null);
		ContentValues contentValues = new ContentValues();
		while (c.moveToNext()) {
			DatabaseUtils.cursorRowToContentValues(c, contentValues);
			messages.add(new Message().deserialize(contentValues));
			contentValues.clear();
		}
		c.close();
		Collections.reverse(messages);
		return messages;
	}

	/**
	 * Both lists are rebuilt by loadConversationsFromCache; a pinned conversation appears only in
	 * pinned and not in conversations.
	 */
	public static List<Conversation> conversations = new ArrayList<>();
	public static List<Conversation> pinned = new ArrayList<>();
	/**
	 * On a new thread it builds the helper (which may wait for accounts), loads the cache, and
	 * sets loadedCache before LongPoll resumes from the highest cached mid; LongPoll is started in
	 * the callback only when start is true. Each registered dialogs fragment is then told on the
	 * UI thread that cached data is ready.
	 */
	public static void loadConversationsAsync(boolean start) {
		new Thread() {
			@Override
			public void run() {
				helper = new Helper(SVApp.instance);
				loadConversationsFromCache();
				int maxMid = getMaxMessageId();
				loadedCache = true;
				LongPoll.updateResume(maxMid, () -> {
					if (start) LongPoll.start();
				});
				for (DialogsFragment df : CachingListener.df) {
					ViewUtils.uiHandler.post(df::loadedWithCache);
				}
				try {
					// joins the current thread itself
					join();
				} catch (InterruptedException ignored) {}
			}
		}.start();
	}

	/**
	 * Collects profile ids for user peers, negated group peers, last-message senders and negated
	 * channel owners, loads them into the in-memory maps, and then splits the conversations into
	 * pinned and the rest.
	 */
	public static void loadConversationsFromCache() {
		Stopwatch.startTracking("im-cache-load");
		Stopwatch.startTracking("im-cache-load-db");
		List<Conversation> cached = getConversationsFromCache();
		Stopwatch.stopTracking("im-cache-load-db");
		// The preference is a comma-separated list of peer ids whose order sets the pinned order.
		String[] spin = Prefs.getPinned().split(",");
		List<Integer> ids = new ArrayList<>();
		for (Conversation c : cached) {
			if (c.type.equals(ConversationType.USER) || c.type.equals(ConversationType.GROUP))
				ids.add(c.type.equals(ConversationType.GROUP) ? -c.peerId : c.peerId);
			if (c.lastMessage != null) ids.add(c.lastMessage.fromId);
			if (c.isChannel) ids.add(-c.ownerId);
		}
		List<UserProfile> dbProfiles = getProfiles(ids);
		List<UserProfile> dbGroupProfiles = new ArrayList<>();
		for (Iterator<UserProfile> iterator = dbProfiles.iterator(); iterator.hasNext(); ) {
			UserProfile profile = iterator.next();
			if (profile.isGroup) {
				profile.userId = -profile.userId;
				dbGroupProfiles.add(profile);
				iterator.remove();
			}
		}
		ImCache.addUserProfiles(dbProfiles, ImCache.userProfiles);
		ImCache.addUserProfiles(dbGroupProfiles, ImCache.groupProfiles);
		conversations.clear();
		pinned.clear();
		// Each conversation that matches a pinned entry is moved into pinned and removed from
		// cached. Example: a preference of "7,3" with conversations 3, 5 and 7 gives pinned [7, 3]
		// and conversations [5]. An id listed twice adds the conversation twice, and listed ids
		// with no conversation are ignored.
		for (Iterator<Conversation> iterator = cached.iterator(); iterator.hasNext(); ) {
			Conversation conversation = iterator.next();
			boolean isInPinned = false;
			for (String s : spin) {
				if (String.valueOf(conversation.peerId).equals(s))
					pinned.add(conversation);
			}
			for (Conversation pinnedConv : pinned) {
				if (pinnedConv != null && pinnedConv.peerId == conversation.peerId) {
					pinnedConv.lastMessage = conversation.lastMessage;
					isInPinned = true;
					break;
				}
			}
			if (isInPinned) iterator.remove();
		}
		List<String> sptn = Arrays.asList(spin);
		// Sorts by position in the preference string, which restores the user's chosen pin order.
		Collections.sort(pinned, (a1, a2) -> {
			int a1Pos = sptn.indexOf(String.valueOf((a1).peerId));
			int a2Pos = sptn.indexOf(String.valueOf((a2).peerId));
			return a1Pos - a2Pos;
		});
		conversations.addAll(cached);
		Stopwatch.stopTracking("im-cache-load");
	}

	/**
	 * Empties four tables but leaves drafts and the in-memory lists and maps untouched.
	 */
	public static void clear() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM %s", "messages"));
		db.execSQL(String.format("DELETE FROM %s", "conversations"));
		db.execSQL(String.format("DELETE FROM %s", "users"));
		db.execSQL(String.format("DELETE FROM %s", "conversation_settings"));
	}

	/**
	 * Opens the file for the current account and group and empties the in-memory lists and maps.
	 * With reset it also marks the cache unloaded, resets LongPoll and starts an asynchronous
	 * reload, which builds its own helper again. Without reset the lists stay empty until
	 * something loads them.
	 */
	public static void switchCache(boolean reset, boolean start) {
		helper = new Helper(SVApp.instance);
		conversations.clear();
		pinned.clear();
		userProfiles.clear();
		groupProfiles.clear();
		if (reset) {
			loadedCache = false;
			LongPoll.reset();
			ImCache.loadConversationsAsync(start);
		}
	}
}
