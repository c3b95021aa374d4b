/*
 * Keeps a long-poll connection to the messaging server running inside an Android Service and turns
 * each update array into callbacks on the listeners in SVApp.longPollListeners. start() first
 * fetches the server address, key, ts and pts through MessagesGetLongPollServer, stores them in
 * static fields and Prefs, and then starts the service. onStartCommand launches a thread that
 * loops on a_check requests, advances ts from each reply and passes every update to processUpdate.
 * Typing events are stamped into nested sparse maps, and a one-second timer task sweeps those maps
 * to emit stop-typing callbacks. updateResume catches up on missed events for a group, attachGroup
 * and detachGroup manage per-group threads, and the static flags mIsRunning and startPending
 * coordinate start, stop and restart.
 */
package ru.quavorio.sovalite.im;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;

import androidx.annotation.Nullable;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.groups.GroupsGetById;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetById;
import ru.quavorio.sovalite.im.api.MessagesGetLongPollHistory;
import ru.quavorio.sovalite.im.api.MessagesGetLongPollServer;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.NetworkUtils;

public class LongPollService extends Service {
	/**
	 * Action names are built from SVApp.instance when the class loads, so SVApp.instance must
	 * already be set before this class is first used.
	 */
	public static final String ACTION_STARTED = SVApp.instance.getPackageName() + ".action.LONGPOLL_STARTED";
	public static final String ACTION_STOPPED = SVApp.instance.getPackageName() + ".action.LONGPOLL_STOPPED";
	public static final String ACTION_REQUEST_START = SVApp.instance.getPackageName() + ".action.LONGPOLL_REQUEST_START";
	/**
	 * mIsRunning is set by onStartCommand and cleared by the poll thread's exit, onDestroy,
	 * onTaskRemoved and reset. startPending is set by start() and cleared once the service command
	 * runs or the start fails.
	 */
	private static boolean mIsRunning = false;
	private static boolean startPending;
	/**
	 * This is the single account poll thread; onStartCommand interrupts and replaces it each time
	 * it runs.
	 */
	private static Thread myThread;
	/**
	 * ts is sent with every poll and replaced from each reply, and pts is used by updateResume;
	 * both are mirrored to Prefs.
	 */
	public static int ts, pts;
	public static String longPollUrl, longPollKey;
	private Timer timer = new Timer();
	/**
	 * The nesting is group id, then peer id, then user id, mapped to the last time in milliseconds
	 * a typing event was seen; audioTyping holds the same shape for code 64 events.
	 */
	private static SparseArray<SparseArray<SparseLongArray>> typing = new SparseArray<>();
	private static SparseArray<SparseArray<SparseLongArray>> audioTyping = new SparseArray<>();

	/**
	 * Holds the threads created by attachGroup, keyed by group id.
	 */
	protected static SparseArray<Thread> groupThread = new SparseArray<>();

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding yields no interface.
		return null;
	}

	/**
	 * Every method has an empty default, so a listener overrides only the events it needs. groupId
	 * is 0 for events from the account's own stream.
	 */
	public interface LongPollListener {
		default void onNewMessage(Message message, int groupId) {
		}

		default void onMessageEdited(int id, Message message, int groupId) {
		}

		default void onMessageDeleted(int id, int groupId) {
		}

		default void onMessageFlagsChanged(int id, int flags, int groupId) {
		}

		default void onUserOnline(int id, int platId, int groupId) {
		}

		default void onUserOffline(int id, int groupId) {
		}

		default void onMessageReadIn(int peerId, int localId, int groupId) {
		}

		default void onMessageReadOut(int peerId, int localId, int groupId) {
		}

		default void onUserTyping(int peerId, int userId, int groupId) {
		}

		default void onUserAudioTyping(int peerId, int userId, int groupId) {
		}

		default void onUserStopTyping(int peerId, int userId, int groupId) {
		}

		default void onUserStopAudioTyping(int peerId, int userId, int groupId) {
		}
	}

	/**
	 * The timer from onStartCommand runs this every 1000 ms. An entry stamped at t=10000 survives
	 * the sweep at 15000, because the difference of 5000 is not greater than 5000, and is removed
	 * at 16000. Stop callbacks therefore fire 5 to 6 seconds after the last event.
	 */
	private class TypingRunner extends TimerTask {
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			for (int j = 0; j < typing.size(); j++) {
				SparseArray<SparseLongArray> groupList = typing.valueAt(j);
				for (int k = 0; k < groupList.size(); k++) {
					SparseLongArray typingList = groupList.valueAt(k);
					for (int i = 0; i < typingList.size(); i++) {
						Logger.d("sova-typing", "Checking " + typingList.valueAt(i) + " and " + currentTime + " " + (currentTime - typingList.valueAt(i)));
						if (currentTime - typingList.valueAt(i) > 5000) {
							for (LongPollListener listener : SVApp.longPollListeners) {
								listener.onUserStopTyping(groupList.keyAt(k), typingList.keyAt(i), typing.keyAt(j));
							}
							// removeAt shifts the later entries down one slot, so i-- makes the
							// next pass re-read the same index. Emptied peer maps stay in
							// groupList; only user entries are dropped.
							typingList.removeAt(i);
							i--;
						}
					}
				}
			}

			// This is the same sweep over audioTyping, and it fires onUserStopAudioTyping instead.
			for (int j = 0; j < audioTyping.size(); j++) {
				SparseArray<SparseLongArray> groupList = audioTyping.valueAt(j);
				for (int k = 0; k < groupList.size(); k++) {
					SparseLongArray typingList = groupList.valueAt(k);
					for (int i = 0; i < typingList.size(); i++) {
						Logger.d("sova-typing", "Checking " + typingList.valueAt(i) + " and " + currentTime + " " + (currentTime - typingList.valueAt(i)));
						if (currentTime - typingList.valueAt(i) > 5000) {
							for (LongPollListener listener : SVApp.longPollListeners) {
								listener.onUserStopAudioTyping(groupList.keyAt(k), typingList.keyAt(i), audioTyping.keyAt(j));
							}
							typingList.removeAt(i);
							i--;
						}
					}
				}
			}
		}
	}

	/**
	 * Both flags are cleared before stopSelf so that a later start() is not blocked by
	 * startPending or isRunning.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		startPending = false;
		mIsRunning = false;
		stopSelf();
	}

	/**
	 * The raw flag set is forwarded to listeners without being decoded.
	 */
	private static void processUpdateFlags(int mid, int flags, int groupId) {
		for (LongPollListener listener : SVApp.longPollListeners) {
			listener.onMessageFlagsChanged(mid, flags, groupId);
		}
	}

	/**
	 * flags is only logged; listeners receive just the id.
	 */
	private static void processMessageDelete(int mid, int flags, int groupId) {
		Logger.d("sova", "Delete message from lp: " + mid + ", " + flags);
		for (LongPollListener listener : SVApp.longPollListeners) {
			listener.onMessageDeleted(mid, groupId);
		}
	}

	/**
	 * Builds a partial Message from the event fields, with the event date stored as updateTime. A
	 * non-empty fwd_count or an attach1_type key triggers a synchronous MessagesGetById that
	 * replaces msg completely. If that request fails, the method returns and no listener hears of
	 * the edit.
	 */
	private static void processMessageEdit(int id, int flags, int pid, int date, String originalText, JSONObject extra, JSONObject full, int groupId) {
		Logger.d("sova", "Got message edit from lp: " + id + ", " + flags + ", " + pid + ", " +
				date + ", " + originalText + ", " + (full != null ? full.toString() : "<null>") + ", " + extra.toString());
		Message msg = new Message();
		msg.id = id;
		msg.peerId = pid;
		msg.updateTime = date;
		msg.text = originalText;
		msg.attachments = new ArrayList<>();
		// Flag bit 1 marks the message unread. Bit 2, or a peer equal to the current account id,
		// marks it outgoing.
		msg.unread = (flags & 1) > 0;
		msg.isOut = (flags & 2) > 0 || pid == AccountsManager.getCurrent().id;
		if ((extra.has("fwd_count") && !extra.optString("fwd_count").isEmpty()) || (full != null && full.has("attach1_type"))) {
			Logger.d("sova", "Requesting full message with id " + id);
			try {
				msg = new MessagesGetById(groupId, id).execSync().get(0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Logger.d("sova", "Got full message: " + msg.id);
		}
		if (extra.has("source_act")) {
			msg.action = extra.optString("source_act");
			if (extra.has("source_mid")) {
				// A non-numeric source_mid throws NumberFormatException out through processUpdate
				// to its caller.
				msg.actionMemberId = Integer.parseInt(extra.optString("source_mid"));
			}
		}
		for (LongPollListener listener : SVApp.longPollListeners) {
			listener.onMessageEdited(id, msg, groupId);
		}
	}

	/**
	 * Works like processMessageEdit, but it sets date, randId and fromId and notifies listeners
	 * through onNewMessage.
	 */
	private static void processMessageAdd(int id, int flags, int pid, int date, String originalText,
										  JSONObject extra, JSONObject full, int randomId, int groupId) {
		Logger.d("sova", "Got message from lp: " + id + ", " + flags + ", " + pid + ", " +
				date + ", " + originalText + ", " + (full != null ? full.toString() : "<null>") + ", " + randomId + ", " + extra.toString());
		Message msg = new Message();
		msg.id = id;
		msg.peerId = pid;
		msg.date = date;
		msg.text = originalText;
		msg.randId = randomId;
		msg.attachments = new ArrayList<>();
		msg.unread = (flags & 1) > 0;
		msg.isOut = (flags & 2) > 0 || pid == AccountsManager.getCurrent().id;
		// Without a "from" key, an outgoing message is attributed to the current account and an
		// incoming one to the peer. For example, an incoming message from peer 42 gets fromId 42.
		if (extra.has("from")) {
			msg.fromId = Integer.parseInt(extra.optString("from"));
		} else {
			msg.fromId = msg.isOut ? AccountsManager.getCurrent().id : pid;
		}
		if ((extra.has("fwd_count") && !extra.optString("fwd_count").isEmpty()) || (full != null && full.has("attach1_type"))) {
			Logger.d("sova", "Requesting full message with id " + id);
			try {
				// The fetched message replaces every field set above, including fromId and randId.
				// Only source_act and source_mid are applied on top of it.
				msg = new MessagesGetById(groupId, id).execSync().get(0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Logger.d("sova", "Got full message: " + msg.id);
		}
		if (extra.has("source_act")) {
			msg.action = extra.optString("source_act");
			if (extra.has("source_mid")) {
				msg.actionMemberId = Integer.parseInt(extra.optString("source_mid"));
			}
		}
		for (LongPollListener listener : SVApp.longPollListeners) {
			listener.onNewMessage(msg, groupId);
		}
	}

	public static boolean isStartPending() {
		return startPending;
	}

	public static boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * Returns true if the device is locked or another app's task is on top
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		android.app.KeyguardManager myKM = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (myKM.isKeyguardLocked()) {
			return true;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested. With an empty list the method falls through and reports
		// that the app is not in the background.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Interrupts and forgets the poll thread before stopping the service, so the thread reference
	 * is already null when onDestroy runs. Only the text-typing map is cleared here.
	 */
	public static void reset() {
		mIsRunning = false;
		typing.clear();
		if (myThread != null) {
			myThread.interrupt();
			myThread = null;
		}
		SVApp.instance.stopService(new Intent(SVApp.instance, LongPollService.class));
	}

	/**
	 * Holds the stamp of the latest start() call. The deferred runnable compares it with its
	 * captured copy and starts the service only if no newer start() has happened since.
	 */
	private static long startTime;

	public static void start() {
		// Even when the service is already running, startPending is set to true. That blocks
		// further calls until onStartCommand or onDestroy clears it.
		if(startPending) return;
		startTime = System.currentTimeMillis();
		final long finalStartTime = startTime;
		startPending = true;
		if (isRunning())
			return;
		final Runnable run = () -> {
			if (finalStartTime != startTime) return;
			Logger.d("sova", "Started longpoll inside!");
			Intent intentStartService = new Intent(SVApp.instance, LongPollService.class);
			try {
				// startService can throw IllegalStateException when the app is not allowed to
				// start a background service. The error is dropped and startPending is cleared.
				SVApp.instance.startService(intentStartService);
			} catch (IllegalStateException e) {
				startPending = false;
			}
		};

		// Group 0 requests the account's own server. The static fields are filled before
		// run.run(), so the poll thread finds longPollUrl set. On failure startPending is cleared
		// so that start() can be retried.
		new MessagesGetLongPollServer(0).exec(new ApiCallback<MessagesGetLongPollServer.Result>() {
			@Override
			public void onSuccess(MessagesGetLongPollServer.Result r) {
				longPollUrl = r.server;
				longPollKey = r.key;
				ts = r.ts;
				pts = r.pts;
				Prefs.setLongPollTs(ts);
				Prefs.setLongPollPts(pts);
				run.run();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				startPending = false;
			}
		});
	}

	/**
	 * Returns without calling onUpdate when offline, when ts or pts is 0, or when groupId is 0.
	 * History events are replayed with readHistory true, so code 4 is skipped there; new messages
	 * arrive separately in result.messages. A JSONException in one event is printed, and the
	 * remaining events are still processed.
	 */
	public static void updateResume(int groupId, Runnable onUpdate) {
		if (!isOnline() || ts == 0 || pts == 0 || groupId == 0) return;
		new MessagesGetLongPollHistory(ts, pts, groupId).exec(new ApiCallback<MessagesGetLongPollHistory.Result>() {
			@Override
			public void onSuccess(MessagesGetLongPollHistory.Result result) {
				pts = result.newPts;
				Prefs.setLongPollPts(pts);
				for (int i = 0; i < result.history.size(); i++) {
					try {
						processUpdate(result.history.get(i), true, groupId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				for (Message message : result.messages) {
					for (LongPollListener listener : SVApp.longPollListeners) {
						listener.onNewMessage(message, groupId);
					}
				}
				onUpdate.run();
			}

			@Override
			public void onFailed(Exception e) {
				// For API error codes 907 and 908, the cursor is zeroed in memory and in Prefs,
				// reset() runs, and onUpdate is called. Any other failure is only printed, and
				// onUpdate is not called.
				if (e instanceof VKAPIException && (((VKAPIException) e).exceptionCode == 907 ||
						((VKAPIException) e).exceptionCode == 908)) {
					Prefs.setLongPollPts(0);
					Prefs.setLongPollTs(0);
					ts = 0;
					pts = 0;
					reset();
					onUpdate.run();
					return;
				}
				e.printStackTrace();
			}
		});
	}

	/**
	 * The poll thread's own stopSelf calls lead here. This interrupts the thread, ends the typing
	 * sweep and announces ACTION_STOPPED.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		startPending = false;
		mIsRunning = false;
		if (myThread != null) {
			myThread.interrupt();
		}
		timer.cancel();
		SVApp.instance.sendBroadcast(new Intent(ACTION_STOPPED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d("sova-lp", "Starting longpoll... (" + startPending + ")");
		// The old timer is cancelled so that repeated start commands do not stack sweeps. A
		// cancelled Timer cannot schedule again, so a new one is created.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TypingRunner(), 0, 1000);
		startPending = false;
		mIsRunning = true;
		// The previous loop is interrupted so that only one thread polls the account stream.
		if (myThread != null) {
			myThread.interrupt();
			myThread = null;
		}
		myThread = new Thread() {
			@Override
			public void run() {
				// Losing connectivity ends the loop, which then stops the service.
				while (!isInterrupted() && isOnline()) {
					try {
						// A null longPollUrl means no server has been fetched, so the loop ends
						// and the service stops.
						if (longPollUrl == null)
							break;
						//Connect to the server
						URL url = new URL("https://" + longPollUrl + "?act=a_check&key=" + longPollKey + "&ts=" + ts + "&wait=15&mode=234&version=3");
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setConnectTimeout(15000);
						connection.connect();
						// If interrupted during connect, the service stops before reading the
						// response.
						if (isInterrupted()) {
							mIsRunning = false;
							stopSelf();
							return;
						}

						//Read
						String res = NetworkUtils.toString(connection.getInputStream());
						JSONObject result = new JSONObject(res);
						// Failure code 1 takes the new ts and polls again. Codes 2 and 3 call
						// stopSelf, but continue keeps looping until onDestroy interrupts the
						// thread. Any other code is logged and retried with the same ts.
						if (result.has("failed")) {
							int failCode = result.getInt("failed");
							switch (failCode) {
								case 1:
									ts = result.getInt("ts");
									break;
								case 2:
									stopSelf();
									break;
								case 3:
									stopSelf();
									break;
								default:
									Log.e("sova", "Unknown longpoll error: " + failCode);
									break;
							}
							continue;
						}
						// ts is required, while pts falls back to 0 through optInt. Both are saved
						// before the updates are handled.
						ts = result.getInt("ts");
						pts = result.optInt("pts");

						Prefs.setLongPollPts(pts);
						Prefs.setLongPollTs(ts);

						JSONArray updates = result.getJSONArray("updates");

						// An exception in any update abandons the rest of the batch. Because ts
						// has already advanced, those events are not fetched again.
						for (int i = 0; i < updates.length(); i++) {
							processUpdate(updates.getJSONArray(i), false);
						}

					} catch (InterruptedIOException e) {
						// Thread aborted manually, and this is not error
					} catch (Exception e) {
						// Stack traces are printed only while online. stopSelf leads to onDestroy,
						// which interrupts this thread and ends the loop.
						if (isOnline())
							e.printStackTrace();
						mIsRunning = false;
						stopSelf();
					}
				}
				mIsRunning = false;
				stopSelf();
			}
		};
		myThread.start();
		// ACTION_STARTED is sent as soon as the thread launches, before any server reply arrives.
		sendBroadcast(new Intent(ACTION_STARTED));
		// START_STICKY lets the system recreate the service after killing it, which runs
		// onStartCommand again.
		return START_STICKY;
	}

	public static void processUpdate(JSONArray update, boolean readHistory) throws JSONException {
		processUpdate(update, readHistory, 0);
	}

	/**
	 * Dispatches on the event code at index 0. For example, code 2 with flags 129 gives 129 & 128
	 * = 128, which routes the event to deletion.
	 */
	public static void processUpdate(JSONArray update, boolean readHistory, int groupId) throws JSONException {
		switch (update.getInt(0)) {
			case 2:
				int id = update.getInt(1);
				int flags = update.getInt(2);
				if ((flags & 128) > 0)
					processMessageDelete(id, flags, groupId);
				else
					processUpdateFlags(id, flags, groupId);
				break;
			case 3:
				int mid = update.getInt(1);
				int mflags = update.getInt(2);
				int pid = update.getInt(3);
				// A code 3 event reports a read only when flag bit 1 is set; the peer id is at
				// index 3.
				if ((mflags & 1) > 0) {
					for (LongPollListener listener : SVApp.longPollListeners) {
						listener.onMessageReadIn(pid, mid, groupId);
					}
				}
				break;
			case 4:
				// During history replay, updateResume delivers new messages from result.messages,
				// so code 4 is ignored here.
				if (!readHistory) {
					Logger.d("sova", "Got add message longpoll event; " + update.toString());
					// Text has "<br>" turned into newlines and "&quot;" into quotes. Date and
					// random id fall back to 0 through optInt.
					processMessageAdd(update.getInt(1), update.getInt(2), update.getInt(3),
							update.optInt(4), update.optString(5).replace("<br>", "\n").replace("&quot;", "\""),
							update.optJSONObject(6), update.optJSONObject(7), update.optInt(8),
							groupId);
				}
				break;
			case 5:
				Logger.d("sova", "Got edit message longpoll event; " + update.toString());
				processMessageEdit(update.getInt(1), update.getInt(2), update.getInt(3), update.optInt(4),
						update.optString(5).replace("<br>", "\n").replace("&quot;", "\""),
						update.getJSONObject(6), update.optJSONObject(7), groupId);
				break;
			case 6:
				for (LongPollListener listener : SVApp.longPollListeners) {
					listener.onMessageReadIn(update.getInt(1), update.getInt(2), groupId);
				}
				break;
			case 7:
				for (LongPollListener listener : SVApp.longPollListeners) {
					listener.onMessageReadOut(update.getInt(1), update.getInt(2), groupId);
				}
				break;
			case 8:
				for (LongPollListener listener : SVApp.longPollListeners) {
					// The id at index 1 is negated, so a value of -42 reaches listeners as 42. The
					// platform falls back to 0 through optInt.
					listener.onUserOnline(-update.getInt(1), update.optInt(2), groupId);
				}
				break;
			case 9:
				for (LongPollListener listener : SVApp.longPollListeners) {
					listener.onUserOffline(-update.getInt(1), groupId);
				}
				break;
			// The peer id doubles as the typing user id. Getting with a fresh default and then
			// putting it back creates the nested maps on the first event.
			case 61:
				int peerId = update.getInt(1);
				for (LongPollListener listener : SVApp.longPollListeners)
					listener.onUserTyping(peerId, peerId, groupId);
				SparseArray<SparseLongArray> groupList = typing.get(groupId, new SparseArray<>());
				SparseLongArray typingList = groupList.get(peerId, new SparseLongArray());
				typingList.put(peerId, System.currentTimeMillis());
				groupList.put(peerId, typingList);
				typing.put(groupId, groupList);
				break;
			// The chat id is offset to form the peer id; for example, chat 7 becomes peer
			// 2000000007. The user id is at index 1.
			case 62:
				int chatId = update.getInt(2);
				int userId = update.getInt(1);
				for (LongPollListener listener : SVApp.longPollListeners)
					listener.onUserTyping(chatId + 2000000000, userId, groupId);
				SparseArray<SparseLongArray> groupLists = typing.get(groupId, new SparseArray<>());
				SparseLongArray typingLists = groupLists.get(chatId + 2000000000, new SparseLongArray());
				typingLists.put(userId, System.currentTimeMillis());
				groupLists.put(chatId + 2000000000, typingLists);
				typing.put(groupId, groupLists);
				break;
			// Index 2 holds a list of user ids, and each one is stamped separately in audioTyping
			// under the same peer.
			case 64:
				peerId = update.getInt(1);
				JSONArray typingIds = update.getJSONArray(2);
				for (int i = 0; i < typingIds.length(); i++) {
					userId = typingIds.getInt(i);
					for (LongPollListener listener : SVApp.longPollListeners)
						listener.onUserAudioTyping(peerId, userId, groupId);
					SparseArray<SparseLongArray> groupListAudio = audioTyping.get(groupId, new SparseArray<>());
					SparseLongArray typingListAudio = groupListAudio.get(peerId, new SparseLongArray());
					typingListAudio.put(userId, System.currentTimeMillis());
					groupListAudio.put(peerId, typingListAudio);
					audioTyping.put(groupId, groupListAudio);
				}
				break;
			// Unknown codes are logged and otherwise ignored.
			default:
				Log.w("sova", "Unknown longpoll event: " + update.toString());
				break;

		}
	}

	/**
	 * A network that is still connecting already counts as online.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) SVApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public interface LPStartCallback {
		void onStarted();
		void onError(Exception e);
	}

	/**
	 * If the first profile returned is not marked admin, onSuccess throws VKAPIException with code
	 * -1 instead of calling cb.onError. On success, the new LPGroupThread replaces any existing
	 * map entry for that id; only detachGroup interrupts a stored thread.
	 */
	public static void attachGroup(int groupId, LPStartCallback cb) {
		new GroupsGetById(groupId).exec(new ApiCallback<List<UserProfile>>() {
			@Override
			public void onSuccess(List<UserProfile> response) {
				if (!response.get(0).isAdmin) throw new VKAPIException(-1, "Not an admin now");
				new MessagesGetLongPollServer(groupId).exec(new ApiCallback<MessagesGetLongPollServer.Result>() {
					@Override
					public void onSuccess(MessagesGetLongPollServer.Result r) {
						groupThread.put(groupId, new LPGroupThread(groupId, r.key, r.server, r.ts));
						cb.onStarted();
					}

					@Override
					public void onFailed(Exception e) {
						e.printStackTrace();
						cb.onError(e);
					}
				});
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				cb.onError(e);
			}
		});
	}

	/**
	 * An id with no stored thread is a no-op.
	 */
	public static void detachGroup(int groupId) {
		Thread t = groupThread.get(groupId, null);
		if (t != null) {
			t.interrupt();
			groupThread.remove(groupId);
		}
	}
}
