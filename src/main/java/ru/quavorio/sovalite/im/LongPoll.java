/*
 * Keeps one long-poll connection open for the current account and turns its events into listener
 * callbacks. start() fetches the server, key, ts and pts, stores them in static fields and on the
 * Account, then startInternal launches an LPThread. That thread polls in a loop and hands each
 * update array to processUpdate, which calls every listener from SVApp.getLPListeners(). The
 * static sMS and startTime stamps let stale threads and stale start callbacks notice they were
 * replaced. updateResume replays missed events from saved ts/pts, and a timer-driven TypingRunner
 * ends typing indicators 5 s after the last typing event.
 */
package ru.quavorio.sovalite.im;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.groups.GroupsGetById;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.messages.DialogsFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetById;
import ru.quavorio.sovalite.im.api.MessagesGetLongPollHistory;
import ru.quavorio.sovalite.im.api.MessagesGetLongPollServer;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.NetworkUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.BottomNavigationUtils;
import ru.quavorio.sovalite.voip.SovaVoipWrapper;

public class LongPoll {

    /**
     * startInternal broadcasts ACTION_STARTED once a thread is launched; ACTION_STOPPED is sent
     * only by LPThread.interrupt, the external stop path, and not by interruptInternal.
     */
    public static final String ACTION_STARTED = "ru.quavorio.sovalite.action.LONGPOLL_STARTED";
    public static final String ACTION_STOPPED = "ru.quavorio.sovalite.action.LONGPOLL_STOPPED";

    /**
     * Filled by start() from MessagesGetLongPollServer and used to build each poll URL; a null
     * longPollUrl makes the poll loop stop.
     */
    public static String longPollUrl;
    public static String longPollKey;
    /**
     * ts is the cursor sent with every poll and replaced by each response; ts and pts are also
     * copied to the Account so updateResume can ask for history after a restart.
     */
    public static int ts;
    public static int pts;

    /**
     * Start time in ms of the current LPThread, or 0 when none runs. Each thread compares its own
     * stamp to it on every loop. For example, thread A started at 1000; reset sets 0 and thread B
     * sets 2000, so A sees 1000 != 2000 and exits.
     */
    private static long sMS = 0L;
    private static LPThread myThread;
    /**
     * True from a start() call until startInternal runs or the server request fails; while true,
     * further start() calls return at once.
     */
    private static boolean startPending;
    /**
     * Stamp of the latest start() call; the callbacks of a start compare their captured copy
     * against it and give up if a newer start has happened.
     */
    private static long startTime;
    /**
     * Blocks overlapping updateResume runs, and makes TypingRunner skip its sweep while history is
     * being replayed.
     */
    private static boolean updatingNow;

    /**
     * Nested maps auth_id → peerId → userId → time in ms of the last typing event. Events 63 and
     * 64 write them and TypingRunner sweeps them, each under a lock on the map itself.
     */
    private static SparseArray<SparseArray<SparseLongArray>> typing = new SparseArray<>();
    private static SparseArray<SparseArray<SparseLongArray>> audioTyping = new SparseArray<>();

    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     * sourceId is the auth_id given to processUpdate, which is 0 for events from LPThread and from
     * updateResume.
     */
    public static interface LongPollListener {

        default void onUserTyping(int id, int userId, int sourceId) {
        }

        default void onUserStopTyping(int id, int userId, int sourceId) {
        }

        default void onUserAudioTyping(int id, int userId, int sourceId) {
        }

        default void onUserStopAudioTyping(int id, int userId, int sourceId) {
        }

        default void onMessageReadIn(int id, int messageId, int sourceId) {
        }

        default void onMessageReadOut(int id, int messageId, int sourceId) {
        }

        default void onMessageEdited(int messageId, Message message, int sourceId) {
        }

        default void onNewMessage(Message message, int sourceId, boolean fromHistory, boolean isBatched) {
        }

        default void onMessageDeleted(int messageId, int sourceId) {
        }

        default void onMessageFlagsChanged(int messageId, int flags, int sourceId) {
        }

        default void onPeerNameChanged(int peerId) {
        }

        default void onPeerAvatarChanged(int peerId) {
        }

        default void onAdminAssigned(int peerId, int memberId) {
        }

        default void onAdminDismissed(int peerId, int memberId) {
        }

        default void onUserOnline(int id, int device, int sourceId) {
        }

        default void onUserOffline(int id, int sourceId) {
        }

        default void onDialogsCounterChanged(int count, int sourceId) {
        }

        default void onNotificationsCounterChanged(int count) {
        }

        default void onConversationNotificationSettingsChanged(int peerId, boolean soundOn, int disabedUntil) {
        }
    }

    public static boolean isStartPending() {
        return startPending;
    }

    /**
     * Asks GroupsGetById whether the current user is an admin of gid, and throws VKAPIException
     * from inside onSuccess if not. Otherwise it fetches a long-poll server for gid, stores a new
     * LPGroupThread under gid and reports onStarted. Errors from either request go to cb.onError.
     */
    public static void attachGroup(int gid, LPStartCallback cb) {
        new GroupsGetById(gid, new String[0]).exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> object) {
                if (!object.get(0).isAdmin)
                    throw new VKAPIException(-1, "Not an admin now");
                new MessagesGetLongPollServer(gid).exec(new ApiCallback<MessagesGetLongPollServer.Result>() {
                    @Override
                    public void onSuccess(MessagesGetLongPollServer.Result object) {
                        groupThread.put(gid, new LPGroupThread(gid, object.key, object.server, object.ts));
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

    public interface LPStartCallback {
        void onStarted();

        void onError(Exception e);
    }

    /**
     * Interrupts and forgets the thread stored for gid; an unknown gid does nothing.
     */
    public static void detachGroup(int gid) {
        Thread thread = groupThread.get(gid, null);
        if (thread != null) {
            thread.interrupt();
            groupThread.remove(gid);
        }
    }

    /**
     * sMS is set only by startInternal and is zeroed by clear and by both LPThread interrupt
     * methods.
     */
    public static boolean isRunning() {
        return sMS != 0;
    }

    /**
     * A locked keyguard counts as background. Otherwise the package of the top running task is
     * compared with this app's package; an empty task list counts as foreground.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return !topActivity.getPackageName().equals(context.getPackageName());
        }
        return false;
    }

    public static void reset() {
        reset(false);
    }

    /**
     * Drops all typing state, so TypingRunner sends no stop events for entries recorded before the
     * clear. The thread itself is not touched here.
     */
    private static void clear() {
        startPending = false;
        updatingNow = false;
        sMS = 0;
        synchronized (typing) {
            typing.clear();
        }
        synchronized (audioTyping) {
            audioTyping.clear();
        }
    }

    /**
     * internal=true is the restart path: interruptInternal is used, so no ACTION_STOPPED broadcast
     * and no stopService call. internal=false is a full stop.
     */
    public static void reset(boolean internal) {
        clear();
        if (myThread != null) {
            if (internal)
                myThread.interruptInternal();
            else
                myThread.interrupt();
            // With sMS already zeroed by clear(), the old thread fails its myMS == sMS check even
            // if it is blocked on network I/O when the interrupt arrives.
            myThread = null;
        }
        if (!internal) {
            Logger.d("longpoll", "Stopping service!");
            SVApp.instance.stopService(new Intent(SVApp.instance, LongPoll.class));
        }
        Logger.d("longpoll", "Reset!");
    }

    /**
     * Steps: stop any running thread, stamp startTime, mark pending, fetch the server for the
     * account itself (id 0), persist ts/pts to the Account, then run startInternal. Without a
     * current account nothing happens.
     */
    public static void start() {
        if (startPending)
            return;
        Account acc = AccountsManager.getCurrent();
        if (acc == null)
            return;
        reset(true);
        startTime = System.currentTimeMillis();
        long lST = startTime;
        startPending = true;
        if (isRunning())
            return;
        // If start() runs again before this lambda runs, startTime has moved on. For example,
        // starts at t=100 and t=150: the first response carries lST 100, sees 100 != 150 and
        // returns.
        Runnable run = () -> {
            if (lST != startTime)
                return;
            Logger.d("sova", "Started longpoll inside!");
            startInternal();
        };
        new MessagesGetLongPollServer(0).exec(new ApiCallback<MessagesGetLongPollServer.Result>() {
            @Override
            public void onSuccess(MessagesGetLongPollServer.Result object) {
                // Same staleness check as the lambda, so a superseded response does not overwrite
                // the server, key and cursors of the newer start.
                if (lST != startTime)
                    return;
                longPollUrl = object.server;
                longPollKey = object.key;
                acc.ts = ts = object.ts;
                acc.pts = pts = object.pts;
                AccountsManager.updateAccount(acc);
                run.run();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // Clearing the flag lets a later start() try again; without it every later start()
                // would return at the first check.
                startPending = false;
            }
        });
    }

    /**
     * Replays events missed while offline, using the ts/pts saved on the Account and the last
     * message id the caller knows. When offline, or when any of the three is 0, it only runs the
     * callback. The callback runs on every path except a call made while already updating or
     * without an account.
     */
    public static void updateResume(int lastMessageId, Runnable callback) {
        if (updatingNow)
            return;
        updatingNow = true;
        Account acc = AccountsManager.getCurrent();
        if (acc == null) {
            updatingNow = false;
            return;
        }
        long ts = acc.ts;
        long pts = acc.pts;
        if (!isOnline() || ts == 0 || pts == 0 || lastMessageId == 0) {
            updatingNow = false;
            if (callback != null)
                callback.run();
            return;
        }
        new MessagesGetLongPollHistory(ts, pts, lastMessageId).exec(new ApiCallback<MessagesGetLongPollHistory.Result>() {
            @Override
            public void onSuccess(MessagesGetLongPollHistory.Result object) {
                // The new pts is saved before the events are replayed, so the next resume starts
                // after this batch.
                acc.pts = LongPoll.pts = object.newPts;
                AccountsManager.updateAccount(acc);
                // Finds the id of the last new-message event (code 4) so only that replay gets
                // lastUpd true. For example, history [4,10], [2,11], [4,12] gives lastId 12, and
                // only events whose element 1 is 12 are flagged.
                int lastId = 0;
                for (int i = 0; i < object.history.size(); i++) {
                    JSONArray upd = object.history.get(i);
                    if (upd.optInt(0) == 4)
                        lastId = upd.optInt(1);
                }
                ImCache.addUserProfiles(object.profiles, ImCache.userProfiles);
                ImCache.addUserProfiles(object.groups, ImCache.groupProfiles);
                // Cached conversations that come back in this response are removed first, so the
                // fresh copies replace them instead of appearing twice.
                for (Iterator<Conversation> iterator = ImCache.conversations.iterator(); iterator.hasNext(); ) {
                    Conversation curr = iterator.next();
                    for (Conversation other : object.conversations) {
                        if (other.peerId == curr.peerId) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                // Each returned conversation gets its last message from the returned messages map.
                // A pinned peer is updated in place with cloneFrom and is not added to the general
                // list.
                for (Conversation newConv : object.conversations) {
                    newConv.lastMessage = object.messages.get(newConv.lastMessageId);
                    boolean found = false;
                    for (Conversation oldConv : ImCache.pinned) {
                        if (oldConv.peerId == newConv.peerId) {
                            oldConv.cloneFrom(newConv);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ImCache.conversations.add(newConv);
                    }
                }
                // Every event is replayed in batch mode, so events 4, 18 and 5 take their Message
                // from object.messages instead of parsing the array. An event that throws is
                // logged and the rest still run.
                for (int i = 0; i < object.history.size(); i++) {
                    JSONArray upd = object.history.get(i);
                    try {
                        LongPoll.processUpdate(upd, object.messages, true,
                                lastId == upd.optInt(1), 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // The dialog list is resorted once, after all events are applied, instead of once
                // per event.
                DialogsFragment.resort();
                updatingNow = false;
                if (callback != null)
                    callback.run();
            }

            @Override
            public void onFailed(Exception e) {
                updatingNow = false;
                if (callback != null)
                    callback.run();
                if (e instanceof VKAPIException) {
                    // For codes 907 and 908 the saved and static ts/pts are zeroed and the
                    // connection is fully reset. Later updateResume calls then skip at the zero
                    // check until start() stores fresh values.
                    if (((VKAPIException) e).exceptionCode == 907 || ((VKAPIException) e).exceptionCode == 908) {
                        acc.pts = 0;
                        acc.ts = 0;
                        AccountsManager.updateAccount(acc);
                        LongPoll.ts = 0;
                        LongPoll.pts = 0;
                        LongPoll.reset();
                        return;
                    }
                }
                e.printStackTrace();
            }
        });
    }

    public static boolean isUpdatingNow() {
        return updatingNow;
    }

    /**
     * Runs reset(true) again in case a thread appeared after start() began. It then stamps a new
     * sMS, launches the thread tagged with it, broadcasts ACTION_STARTED and hides the connected
     * alert on each active activity through the UI handler.
     */
    private static void startInternal() {
        Account acc = AccountsManager.getCurrent();
        reset(true);
        if (acc == null)
            return;
        Logger.d("sova-lp", "Starting longpoll... (" + startPending + ")");
        startPending = false;
        long ms = sMS = System.currentTimeMillis();
        myThread = new LPThread(ms, acc);
        myThread.start();
        SVApp.instance.sendBroadcast(new Intent(ACTION_STARTED));
        for (ContainerActivity a : SVApp.activeActivities) {
            ViewUtils.uiHandler.post(() -> a.hideAlert(R.string.connected));
        }
    }

    /**
     * Shortcut for the live path: lastUpd false and auth_id 0.
     */
    public static void processUpdate(JSONArray upd, SparseArray<Message> msgs, boolean batch) throws JSONException {
        processUpdate(upd, msgs, batch, false, 0);
    }

    /**
     * Element 0 of upd is the event code, and the layout of the other elements depends on it. The
     * listener reference comes from SVApp and is closed at the end.
     */
    public static void processUpdate(JSONArray upd, SparseArray<Message> msgs, boolean batch, boolean lastUpd, int auth_id) throws JSONException {
        int event = upd.getInt(0);
        SVApp.LPReference listenerReference = SVApp.getLPListeners();
        switch (event) {
            case 2: //message flags replaced
                int messageId = upd.getInt(1);
                int flags = upd.getInt(2);
                // Bit 128 in the new flags sends the event down the delete path; any other value
                // is reported as a flags change. For example, flags 131 (128+3) is a delete, while
                // 3 is a flags change.
                if ((flags & 128) > 0) { // if we deleted a message
                    processMessageDelete(messageId, flags, auth_id);
                    break;
                }
                processUpdateFlags(messageId, flags, auth_id);
                break;
            case 3: //some message has been read
                int id = upd.getInt(1);
                flags = upd.getInt(2);
                int peerId = upd.getInt(3);
                // Only events with bit 1 set in their flags are reported as a read-in; others are
                // ignored.
                if ((flags & 1) > 0) {
                    for (LongPollListener listener : listenerReference) {
                        listener.onMessageReadIn(peerId, id, auth_id);
                    }
                }
                break;
            case 6:
                for (LongPollListener listener : listenerReference) {
                    listener.onMessageReadIn(upd.getInt(1), upd.getInt(2), auth_id);
                }
                break;
            case 7:
                for (LongPollListener listener : listenerReference) {
                    listener.onMessageReadOut(upd.getInt(1), upd.getInt(2), auth_id);
                }
                break;
            case 8: //user has gone online
                for (LongPollListener listener : listenerReference) {
                    // Element 1 is negated before it reaches the listeners, for both online and
                    // offline events.
                    listener.onUserOnline(-upd.getInt(1), upd.optInt(2), auth_id);
                }
                break;
            case 9: //user has gone offline
                for (LongPollListener listener : listenerReference) {
                    listener.onUserOffline(-upd.getInt(1), auth_id);
                }
                break;
            case 5: //message content edited
                Logger.d("sova", "Got edit message longpoll event; " + upd.toString());
                id = upd.getInt(1);
                // In batch mode the caller has already fetched the message into msgs under its id.
                // LPThread passes null for msgs with batch false, so the live path parses the
                // array instead.
                if (batch) {
                    Message msg = msgs.get(id);
                    for (LongPollListener listener : listenerReference) {
                        listener.onMessageEdited(id, msg, auth_id);
                    }
                    break;
                }
                flags = upd.getInt(2);
                peerId = upd.getInt(3);
                int timestamp = upd.optInt(4);
                // "&amp;" is unescaped last. Doing it first would turn "&amp;lt;" into "<" instead
                // of the intended "&lt;".
                String text = upd.optString(5)
                        .replace("<br>", "\n")
                        .replace("&quot;", "\"")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&amp;", "&");
                JSONObject attach = upd.optJSONObject(7);
                processMessageEdit(id, flags, peerId, timestamp, text, upd.optJSONObject(6),
                        attach, auth_id);
                break;
            case 4: //message created
            case 18:
                id = upd.getInt(1);
                // Replayed messages reach each listener with fromHistory true and with lastUpd.
                // Each listener call is wrapped separately, so one listener that throws does not
                // stop the others.
                if (batch) {
                    Message msg = msgs.get(id);
                    for (LongPollListener listener : listenerReference) {
                        try {
                            listener.onNewMessage(msg, auth_id, true, lastUpd);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    break;
                }
                // The text is unescaped in the same order as in the edit case; element 8 is passed
                // on as the random id.
                processMessageAdd(id, upd.getInt(2), upd.getInt(3), upd.optInt(4),
                        upd.optString(5)
                                .replace("<br>", "\n")
                                .replace("&quot;", "\"")
                                .replace("&gt;", ">")
                                .replace("&lt;", "<")
                                .replace("&amp;", "&"),
                        upd.optJSONObject(6), upd.optJSONObject(7), upd.optInt(8), auth_id);
                break;
            case 63: //users typing
                peerId = upd.getInt(1);
                for (int i = 0; i < upd.getJSONArray(2).length(); i++) {
                    int userId = upd.getJSONArray(2).getInt(i);
                    // Typing events for the account's own id are skipped, so no indicator is shown
                    // for oneself.
                    if (userId == AccountsManager.getCurrentId())
                        continue;
                    for (LongPollListener listener : listenerReference) {
                        listener.onUserTyping(peerId, userId, auth_id);
                    }
                    synchronized (typing) {
                        // get with a default and then put back makes sure the nested maps exist.
                        // Each event refreshes the user's timestamp: typing at 1000 ms and again
                        // at 4000 ms keeps the entry until the first sweep after 9000 ms.
                        SparseArray<SparseLongArray> typingG = typing.get(auth_id, new SparseArray<>());
                        SparseLongArray typingForDialog = typingG.get(peerId, new SparseLongArray());
                        typingForDialog.put(userId, System.currentTimeMillis());
                        typingG.put(peerId, typingForDialog);
                        typing.put(auth_id, typingG);
                    }
                }
                break;
            case 64: //users recording audio
                peerId = upd.getInt(1);
                for (int i = 0; i < upd.getJSONArray(2).length(); i++) {
                    int userId = upd.getJSONArray(2).getInt(i);
                    if (userId == AccountsManager.getCurrentId())
                        continue;
                    for (LongPollListener listener : listenerReference) {
                        listener.onUserAudioTyping(peerId, userId, auth_id);
                    }
                    synchronized (audioTyping) {
                        // Same bookkeeping as text typing, kept in the separate audioTyping map so
                        // the two indicators expire on their own.
                        SparseArray<SparseLongArray> typingG = audioTyping.get(auth_id, new SparseArray<>());
                        SparseLongArray typingForDialog = typingG.get(peerId, new SparseLongArray());
                        typingForDialog.put(userId, System.currentTimeMillis());
                        typingG.put(peerId, typingForDialog);
                        audioTyping.put(auth_id, typingG);
                    }
                }
                break;
            case 13: //delete entire dialog
                // The conversation is removed from the in-memory list, with a resort only when it
                // was found. It is deleted from ImCache storage in either case.
                peerId = upd.getInt(1);
                int lastMsg = upd.getInt(2);
                Conversation toDelete = null;
                for (Conversation conv : ImCache.conversations) {
                    if (conv.peerId == peerId) {
                        toDelete = conv;
                        break;
                    }
                }
                if (toDelete != null) {
                    ImCache.conversations.remove(toDelete);
                    DialogsFragment.resort();
                }
                ImCache.deleteConversation(peerId);
                break;
            case 52: //chat settings changed
                // Element 1 is the sub-event and element 2 the peer. Sub-events 1, 2, 3 and 9 are
                // handled; any other sub-event is ignored without a log.
                peerId = upd.getInt(2);
                int eventId = upd.getInt(1);
                switch (eventId) {
                    case 1:
                        for (LongPollListener listener : listenerReference) {
                            listener.onPeerNameChanged(peerId);
                        }
                        break;
                    case 2:
                        for (LongPollListener listener : listenerReference) {
                            listener.onPeerAvatarChanged(peerId);
                        }
                        break;
                    case 3:
                        for (LongPollListener listener : listenerReference) {
                            listener.onAdminAssigned(peerId, upd.getInt(3));
                        }
                        break;
                    case 9:
                        for (LongPollListener listener : listenerReference) {
                            listener.onAdminDismissed(peerId, upd.getInt(3));
                        }
                        break;
                }
                listenerReference.close();
                break;
            case 80: //dialogs unread counter changed
                int count = upd.getInt(1);
                // The new unread count is stored for the bottom navigation before the listeners
                // are told.
                BottomNavigationUtils.counterMap.put(BottomNavigationUtils.dialogsIndex, count);
                for (LongPollListener listener : listenerReference) {
                    listener.onDialogsCounterChanged(count, auth_id);
                }
                break;
            case 114: //conversation notifications updated
                JSONObject obj = upd.getJSONObject(1);
                // Missing fields read as 0 through optInt, so sound is reported on only when
                // "sound" is exactly 1.
                int pid = obj.optInt("peer_id");
                boolean sound = obj.optInt("sound") == 1;
                int disabledUntil = obj.optInt("disabled_until");
                for (LongPollListener listener : listenerReference) {
                    listener.onConversationNotificationSettingsChanged(pid, sound, disabledUntil);
                }
                break;
            case 115: //call
                // The payload is passed on as a JSON string only when the VoIP wrapper is loaded;
                // otherwise it is logged and dropped.
                if (SovaVoipWrapper.getInstance().isLoaded())
                    SovaVoipWrapper.getInstance().consumeMessage(upd.getJSONObject(1).toString());
                else
                    Logger.d("lp", "Missed voip message: " + upd.getJSONObject(1).toString());
                break;
            default:
                // Unknown codes are logged and not thrown, so one unfamiliar event does not abort
                // the rest of a poll response.
                Log.w("sova", "Unknown longpoll event: " + upd.toString());
        }
        listenerReference.close();
    }

    /**
     * Unlike processUpdate, this and the helpers below iterate the reference's listeners field
     * directly, then close the reference.
     */
    private static void processUpdateFlags(int id, int flags, int auth_id) {
        SVApp.LPReference listenerReference = SVApp.getLPListeners();
        for (LongPollListener listener : listenerReference.listeners) {
            listener.onMessageFlagsChanged(id, flags, auth_id);
        }
        listenerReference.close();
    }

    private static void processMessageDelete(int id, int flags, int auth_id) {
        SVApp.LPReference listenerReference = SVApp.getLPListeners();
        for (LongPollListener listener : listenerReference.listeners) {
            listener.onMessageDeleted(id, auth_id);
        }
        listenerReference.close();
    }

    /**
     * Builds a Message from the event fields: bit 1 marks it unread, and bit 2 or a peer equal to
     * the own id marks it outgoing, so flags 3 gives unread and outgoing. If there are forwarded
     * messages or attachments, the whole message is replaced with one fetched through
     * MessagesGetById; if that fetch fails, no listener hears of the edit. Action fields from
     * extra are then set on whichever Message is kept.
     */
    private static void processMessageEdit(int id, int flags, int peerId, int timestamp, String text, JSONObject extra, JSONObject attach, int auth_id) {
        Message msg = new Message();
        msg.id = id;
        msg.peerId = peerId;
        msg.updateTime = timestamp;
        msg.text = text;
        msg.attachments = new ArrayList<>();
        msg.unread = (flags & 1) > 0;
        msg.isOut = (flags & 2) > 0 || peerId == AccountsManager.getCurrentId();
        if (extra != null && ((extra.has("fwd_count") && extra.optString("fwd_count").length() != 0) || attach.has("attach1_type"))) {
            Logger.d("sova", "Requesting full message with id " + id);
            try {
                // execSync returns the list directly, so the calling thread, the poll thread for
                // live events, waits for this request before handling the next update.
                msg = new MessagesGetById(auth_id, id).execSync().get(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Logger.d("sova", "Got full message: " + msg.id);
        }
        if (extra != null && extra.has("source_act")) {
            msg.action = extra.optString("source_act");
            if (extra.has("source_mid")) {
                msg.actionMemberId = Integer.parseInt(extra.optString("source_mid"));
            }
            if (extra.has("source_text")) {
                msg.actionText = extra.optString("source_text");
            }
        }
        SVApp.LPReference listenerReference = SVApp.getLPListeners();
        for (LongPollListener listener : listenerReference.listeners) {
            listener.onMessageEdited(id, msg, auth_id);
        }
        listenerReference.close();
    }

    /**
     * Works like processMessageEdit, but also sets date and randId. The sender comes from extra
     * "from" when present; otherwise it is the own id for outgoing messages and the peer for
     * incoming ones. Listeners get fromHistory false and isBatched false.
     */
    private static void processMessageAdd(int id, int flags, int peerId, int timestamp, String text, JSONObject extra, JSONObject attach, int randId, int auth_id) {
        Message msg = new Message();
        msg.id = id;
        msg.peerId = peerId;
        msg.date = timestamp;
        msg.text = text;
        msg.randId = randId;
        msg.attachments = new ArrayList<>();
        msg.unread = (flags & 1) > 0;
        msg.isOut = (flags & 2) > 0 || peerId == AccountsManager.getCurrentId();
        if (extra.has("from")) {
            msg.fromId = Integer.parseInt(extra.optString("from"));
        } else
            msg.fromId = msg.isOut ? AccountsManager.getCurrentId() : peerId;
        // A fetched full message replaces the locally built one, including its fromId. The action
        // and keyboard fields below are still taken from extra.
        if ((extra.has("fwd_count") && extra.optString("fwd_count").length() != 0) || attach.has("attach1_type")) {
            try {
                msg = new MessagesGetById(auth_id, id).execSync().get(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (extra.has("source_act")) {
            msg.action = extra.optString("source_act");
            if (extra.has("source_mid")) {
                msg.actionMemberId = Integer.parseInt(extra.optString("source_mid"));
            }
            if (extra.has("source_text")) {
                msg.actionText = extra.optString("source_text");
            }
        }
        if (extra.has("keyboard")) {
            msg.keyboard = new Message.BotKeyboard(extra.optJSONObject("keyboard"));
            // A keyboard without an author is credited to the message's sender.
            if (msg.keyboard.authorId == 0)
                msg.keyboard.authorId = msg.fromId;
        }
        SVApp.LPReference listenerReference = SVApp.getLPListeners();
        for (LongPollListener listener : listenerReference.listeners) {
            listener.onNewMessage(msg, auth_id, false, false);
        }
        listenerReference.close();
    }

    /**
     * Counts a network as online while it is connecting too; the poll loop and updateResume both
     * use this check.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SVApp.instance.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs on the Timer thread once a second and skips while updatingNow. Any typing entry older
     * than 5000 ms gets a stop callback with (peer, user, auth_id) and is removed; j-- makes up
     * for removeAt shifting the later entries down. Per-peer maps that become empty are left in
     * place.
     */
    private static class TypingRunner extends TimerTask {
        @Override
        public void run() {
            if (isUpdatingNow())
                return;
            SVApp.LPReference listenerReference = SVApp.getLPListeners();
            long curr = System.currentTimeMillis();
            synchronized (typing) {
                for (int g = 0; g < typing.size(); g++) {
                    SparseArray<SparseLongArray> arr = typing.valueAt(g);
                    // A null group is swapped for an empty map only in this text pass; the audio
                    // pass below reads arr without this step.
                    if (arr == null)
                        arr = new SparseArray<>();
                    for (int i = 0; i < arr.size(); i++) {
                        SparseLongArray arr2 = arr.valueAt(i);
                        for (int j = 0; j < arr2.size(); j++) {
                            if (curr - arr2.valueAt(j) > 5000L) {
                                for (LongPollListener listener : listenerReference) {
                                    listener.onUserStopTyping(arr.keyAt(i), arr2.keyAt(j), typing.keyAt(g));
                                }
                                arr2.removeAt(j);
                                j--;
                            }
                        }
                    }
                }
            }
            synchronized (audioTyping) {
                for (int g = 0; g < audioTyping.size(); g++) {
                    SparseArray<SparseLongArray> arr = audioTyping.valueAt(g);
                    for (int i = 0; i < arr.size(); i++) {
                        SparseLongArray arr2 = arr.valueAt(i);
                        for (int j = 0; j < arr2.size(); j++) {
                            Logger.d("sova-typing", "Checking " + arr2.valueAt(j) + " and " +
                                    curr + " " + (curr - arr2.valueAt(j)));
                            if (curr - arr2.valueAt(j) > 5000L) {
                                for (LongPollListener listener : listenerReference) {
                                    listener.onUserStopAudioTyping(arr.keyAt(i), arr2.keyAt(j),
                                            audioTyping.keyAt(g));
                                }
                                arr2.removeAt(j);
                                j--;
                            }
                        }
                    }
                }
            }
            listenerReference.close();
        }
    }

    /**
     * One Timer shared by the class; the static block schedules the sweep at first class load with
     * no delay and a 1000 ms period, and nothing in this class cancels it.
     */
    private static Timer timer = new Timer();

    static {
        timer.schedule(new TypingRunner(), 0, 1000);
    }

    /**
     * One thread per startInternal, tagged with that call's sMS value in myMS. It persists ts/pts
     * to the Account it was given after every successful poll.
     */
    private static class LPThread extends Thread {

        private long myMS;
        private Account acc;

        private LPThread(long ms, Account acc) {
            myMS = ms;
            this.acc = acc;
        }

        /**
         * Restart-path stop: it clears the shared flags but does not broadcast or touch myThread;
         * reset() nulls myThread itself.
         */
        public void interruptInternal() {
            super.interrupt();
            sMS = 0L;
            startPending = false;
            updatingNow = false;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            sMS = 0L;
            startPending = false;
            updatingNow = false;
            SVApp.instance.sendBroadcast(new Intent(ACTION_STOPPED));
            myThread = null;
        }

        @Override
        public void run() {
            // The loop ends once the thread is interrupted, superseded by a newer sMS, or the
            // device goes offline.
            while (!isInterrupted() && myMS == sMS && isOnline()) {
                try {
                    if (longPollUrl == null) {
                        Logger.d("longpoll", "Longpoll stopped, no url!");
                        break;
                    }
                    // wait=15 makes the server hold the request up to 15 s, matching the 15 s
                    // connect timeout. The read timeout allows that hold plus the same margin.
                    URL pollUrl = new URL("https://" + longPollUrl + "?act=a_check&key=" + longPollKey +
                            "&ts=" + ts + "&wait=15&mode=234&version=5");
                    HttpURLConnection conn = (HttpURLConnection) pollUrl.openConnection();
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000 + 15 * 1000);
                    conn.connect();
                    // After connecting, the thread checks whether it was stopped or replaced while
                    // waiting. It resets only if it is still the current generation, so a newer
                    // thread's state is never disturbed.
                    if (isInterrupted() || myMS != sMS) {
                        if (myMS == sMS)
                            reset(true);
                        return;
                    }
                    JSONObject response = new JSONObject(NetworkUtils.toString(conn.getInputStream()));
                    if (response.has("failed")) {
                        int errorCode = response.getInt("failed");
                        // failed=1 adopts the server's ts and polls again. 2 and 3 call
                        // reset(true), which zeroes sMS so the loop ends at its next check. Other
                        // codes are logged and retried with the same parameters.
                        switch (errorCode) {
                            case 1:
                                ts = response.getInt("ts");
                                break;
                            case 2:
                            case 3:
                                reset(true);
                                break;
                            default:
                                Log.e("sova", "Unknown longpoll error: " + errorCode);
                        }
                        continue;
                    }
                    // ts and pts go to both the static fields and the Account on every response; a
                    // missing pts is stored as 0 through optInt.
                    acc.ts = ts = response.getInt("ts");
                    acc.pts = pts = response.optInt("pts");
                    AccountsManager.updateAccount(acc);
                    JSONArray updates = response.getJSONArray("updates");
                    for (int i = 0; i < updates.length(); i++) {
                        // Live dispatch: no message map, not batched, auth_id 0.
                        processUpdate(updates.getJSONArray(i), null, false);
                    }
                } catch (InterruptedIOException ignored) {
                } catch (Exception e) {
                    if (isOnline())
                        e.printStackTrace();
                    reset(true);
                }
            }
            Logger.d("longpoll", "Idk why we stopped, you tell me why (" + isInterrupted() + ", " +
                    (myMS == sMS) + ", " + isOnline() + ")");
            // State is cleared only if this thread is still the current one, so a thread that was
            // already replaced cannot wipe its successor's flags.
            if (myMS == sMS)
                clear();
        }
    }

    /**
     * Maps group id to its poll thread; attachGroup fills it and detachGroup interrupts and
     * removes entries.
     */
    protected static SparseArray<Thread> groupThread = new SparseArray<>();

}
