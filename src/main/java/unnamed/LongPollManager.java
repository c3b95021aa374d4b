/*
 * Runs the account's long-poll loop and fills gaps from history. startLongPoll fetches a server,
 * key and cursor into static fields and the account. startPolling then launches a LongPollThread
 * that repeatedly requests updates and sends each one through dispatchUpdateAt. That method either
 * posts an event built here or asks EventDispatcher.parseEvent for one. pollStart and sessionStart
 * are timestamps naming the current poll and start attempt, and older threads or callbacks that
 * hold a different copy stand down. Two timers run from class load: one expires typing and read
 * entries, and the other catches up and restarts polling when it has gone quiet.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.voip.CallManager;

public class LongPollManager {
    /**
     * Cursor sent with each poll request. It is replaced by every response, including a failed=1
     * reply.
     */
    public static int ts;
    public static int pts;
    public static String key;
    public static String server;

    /**
     * Indexed by source id, then by the two ids passed to TypingEntry, with a time in milliseconds
     * as the value. Access is guarded by locking the map itself.
     */
    public static SparseArray<SparseArray<SparseLongArray>> typingTimes = new SparseArray<>();
    public static SparseArray<SparseArray<SparseLongArray>> activityTimes = new SparseArray<>();

    /**
     * Keyed by group id when AdminCheckCallback adds a worker.
     */
    protected static SparseArray<Thread> workers = new SparseArray<>();

    private static LongPollThread pollThread;
    /**
     * Start time of the current poll thread, or 0 when none. Each thread keeps its own copy as
     * pollStamp and exits once the two differ.
     */
    private static long pollStart;
    /**
     * Time of the latest startLongPoll call. A server reply carrying an older value is ignored.
     */
    private static long sessionStart;
    /**
     * True while a fetchUpdates history request is in flight. It blocks reentrant fetches,
     * stale-entry expiry and the periodic sync.
     */
    private static boolean requesting;
    private static boolean pendingRestart;
    private static Timer timer = new Timer();
    /**
     * Set by startLongPoll before the server reply arrives, so repeated start calls return early.
     * Cleared on failure, on reset, and once startPolling launches the thread.
     */
    private static boolean running;

    private static final ConnectivityManager connectivityManager;

    static {
        // Both tasks share the Timer's single thread, so they never run at the same time as each
        // other. The first runs every 1 s, the second every 10 s.
        timer.schedule(new StaleEntryCleanupTask(), 0, 1000);
        timer.schedule(new PeriodicSyncTask(), 0, 10000);
        // SVApp.instance must already exist when this class is first loaded.
        connectivityManager = (ConnectivityManager) SVApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Called only by the thread that still owns the current stamp, so an old thread ending cannot
     * wipe a newer poll's state.
     */
    static void onPollThreadExit() {
        resetState();
    }

    /**
     * Uses cancel, which interrupts the thread without the STOPPED broadcast and clears pollStart,
     * so the thread exits at its next check.
     */
    public static void requestRestart() {
        pendingRestart = true;
        if (pollThread != null) {
            pollThread.cancel();
        }
    }

    private static class StaleEntryCleanupTask extends TimerTask {
        // The long poll thread writes both maps while this timer reads them.
        @Override
        public void run() {
            synchronized (typingTimes) {
                synchronized (activityTimes) {
                    expire();
                }
            }
        }

        private void expire() {
            // Nothing expires while fetchUpdates is in flight. Entries wait for a later tick.
            if (isRequesting())
                return;

            long now = System.currentTimeMillis();

            for (int i = 0; i < typingTimes.size(); i++) {
                SparseArray<SparseLongArray> peerData = typingTimes.valueAt(i);
                // A null peer map is swapped for an empty one, so that source is simply skipped.
                if (peerData == null)
                    peerData = new SparseArray<>();

                for (int j = 0; j < peerData.size(); j++) {
                    SparseLongArray timeData = peerData.valueAt(j);
                    for (int k = 0; k < timeData.size(); k++) {
                        long time = timeData.valueAt(k);
                        // Example: an entry written at t=1000 ms expires on a tick at 6001, since
                        // 5001 > 5000, but not on a tick at 6000. Its ids and source are posted as
                        // a TypingEntry before removal.
                        if ((now - time) > 5000) {
                            EventDispatcher.postEvent(new TypingUpdateEvent.TypingEntry(peerData.keyAt(j),
                                    timeData.keyAt(k)).setSourceId(typingTimes.keyAt(i)));
                            timeData.removeAt(k);
                            // removeAt shifts later entries down by one. Stepping k back keeps the
                            // next entry from being skipped.
                            k--;
                        }
                    }
                }
            }

            for (int i = 0; i < activityTimes.size(); i++) {
                SparseArray<SparseLongArray> peerData = activityTimes.valueAt(i);

                for (int j = 0; j < peerData.size(); j++) {
                    SparseLongArray timeData = peerData.valueAt(j);
                    for (int k = 0; k < timeData.size(); k++) {
                        long time = timeData.valueAt(k);
                        // Same 5 s rule for read entries, which are posted as ReadEntry events.
                        if ((now - time) > 5000) {
                            EventDispatcher.postEvent(new ReadUpdateEvent.ReadEntry(peerData.keyAt(j),
                                    timeData.keyAt(k)).setSourceId(activityTimes.keyAt(i)));
                            timeData.removeAt(k);
                            k--;
                        }
                    }
                }
            }
        }
    }

    /**
     * This thread waits for the updates from the server and posts them
     */
    private static class LongPollThread extends Thread {
        /**
         * Account whose ts and pts are written and persisted after each successful response.
         */
        private AccountInfo session;
        private long pollStamp;

        private LongPollThread(long pollStamp, AccountInfo session) {
            this.pollStamp = pollStamp;
            this.session = session;
        }

        /**
         * Calls Thread.interrupt directly, bypassing the override below, so no STOPPED broadcast
         * is sent and pollThread is left for stopLongPoll to clear.
         */
        public void cancel() {
            super.interrupt();
            if (pendingRestart) {
                pendingRestart = false;
            }
            pollStart = 0;
            running = false;
            requesting = false;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            pollStart = 0;
            running = false;
            requesting = false;
            SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.LONGPOLL_STOPPED"));
            pollThread = null;
        }

        @Override
        public void run() {
            while (true) {
                // The loop ends when the thread is interrupted, when it is superseded, or when
                // there is no network. resetState sets pollStart to 0, so every stop makes the
                // stamp differ.
                if (isInterrupted() || pollStamp != pollStart || !isNetworkAvailable())
                    break;
                try {
                    if (server == null) {
                        Logger.log("longpoll", "Longpoll stopped, no url!");
                        break;
                    }

                    // ts is the cursor from the previous response, and wait=15 lets the server
                    // hold the request for up to 15 s.
                    // A server that already holds a scheme (a host setting pointed at this machine) is used as it is.
                    URL url = new URL((server.contains("://") ? "" : "https://") + server
                            + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=15&mode=234&version=5");
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    // The read timeout of 30 s covers the server's 15 s hold plus another 15 s
                    // before the read gives up.
                    httpConn.setConnectTimeout(15000);
                    httpConn.setReadTimeout(15000 + 15000);
                    httpConn.connect();

                    // Checked again because connecting alone can take up to 15 s.
                    if (isInterrupted() || pollStamp != pollStart) {
                        // A superseded thread only ends itself; the newer poll keeps running.
                        if (pollStamp == pollStart)
                            stopLongPoll(true);
                        return;
                    }
                    InputStream stream = httpConn.getInputStream();
                    JSONObject result = new JSONObject(StreamUtils.readStreamToString(stream));
                    // The answer itself waits up to 15 s: a poll stopped meanwhile hands nothing on.
                    if (isInterrupted() || pollStamp != pollStart) return;
                    handleRawResponse(result);
                } catch (InterruptedIOException ignored) {

                } catch (Exception e) {
                    // An interrupted read lands in the empty catch above, and the next loop pass
                    // sees isInterrupted(). Any other failure of the current poll stops polling but
                    // keeps the service; a superseded thread only ends itself. The stack trace is
                    // printed only when a network is available.
                    if (isNetworkAvailable()) {
                        e.printStackTrace();
                    }
                    if (pollStamp == pollStart)
                        stopLongPoll(true);
                }
            }
            // Reached only through a break. The return paths inside the loop skip this log and the
            // reset below.
            Logger.log("longpoll", "Idk why we stopped, you tell me why (" + isInterrupted() + ", " +
                    (pollStamp == pollStart) + ", " + isNetworkAvailable() + ")");

            if (pollStamp == pollStart)
                onPollThreadExit();
        }

        /**
         * failed=1 only refreshes ts, and the loop polls again with the new cursor. Codes 2 and 3
         * stop polling but keep the service, so the next pass sees pollStart at 0 and exits. Other
         * codes are logged and the same ts is retried. None of these failure cases touches the
         * session. Example: {"failed":1,"ts":123} sets ts to 123.
         */
        private void handleRawResponse(JSONObject result) throws JSONException {
            if (result.has("failed")) {
                int failureCode = result.getInt("failed");
                switch (failureCode) {
                    case 1:
                        ts = result.getInt("ts");
                        break;
                    case 2:
                    case 3:
                        stopLongPoll(true);
                        break;
                    default:
                        Log.e("sova", "Unknown longpoll error: " + failureCode);
                        break;
                }
                return;
            }
            // ts and pts are also written to the session's ts/pts and persisted
            // before any update is dispatched. fetchUpdates later reads them back from there.
            ts = result.getInt("ts");
            // optInt yields 0 when pts is missing.
            pts = result.optInt("pts");
            session.ts = ts;
            session.pts = pts;
            AccountManager.updateAccount(session);
            // A missing updates array throws JSONException, which run's catch turns into a stop
            // for the current poll.
            JSONArray updates = result.getJSONArray("updates");
            // The catch wraps the whole loop, so one failing update skips the rest of its batch.
            // Because ts has already advanced, this poll does not ask for them again.
            try {
                for (int i = 0; i < updates.length(); i++) {
                    dispatchUpdate(updates.getJSONArray(i), null, false);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean hasPollStarted() {
        return pollStart != 0;
    }

    /**
     * Stops both the poll thread and the service.
     */
    public static void stopPolling() {
        stopLongPoll(false);
    }

    /**
     * Clears both maps under the same locks the cleanup timer holds. Zeroing pollStart is what
     * tells a running thread it has been superseded.
     */
    private static void resetState() {
        running = false;
        requesting = false;
        pollStart = 0;
        synchronized (typingTimes) {
            typingTimes.clear();
        }
        synchronized (activityTimes) {
            activityTimes.clear();
        }
    }

    /**
     * With keepService true the thread is cancelled quietly. With false it is interrupted, which
     * broadcasts STOPPED, and the service for LongPollManager's class is stopped. pollThread is
     * cleared either way.
     */
    public static void stopLongPoll(boolean keepService) {
        resetState();
        if (pollThread != null) {
            if (keepService)
                pollThread.cancel();
            else
                pollThread.interrupt();
            pollThread = null;
        }
        if (!keepService) {
        	Logger.log("longpoll", "Stopping service!");
            SVApp.instance.stopService(new Intent(SVApp.instance, LongPollManager.class));
        }
        Logger.log("longpoll", "Reset!");
    }

    /**
     * Does nothing while a start is in progress or when there is no current account. Otherwise any
     * previous poll is reset before a new sessionStart is taken.
     */
    public static void startLongPoll() {
        if (running)
            return;
        AccountInfo account = AccountManager.getCurrentAccount();
        if (account == null)
            return;
        stopLongPoll(true);
        long session = sessionStart = System.currentTimeMillis();
        running = true;
        if (hasPollStarted())
            return;

        Runnable callback = () -> startPollingIfCurrent(session);

        new GetLongPollServer(0).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object rObj) {
                onLongPollServer((GetLongPollServer.LongPollServer) rObj);
            }

            public void onLongPollServer(GetLongPollServer.LongPollServer response) {
                // A reply belonging to a superseded start attempt is dropped.
                if (session != sessionStart) return;
                server = response.server;
                key = response.key;
                // ts and pts are mirrored into the account's ts/pts so fetchUpdates
                // can use them later.
                account.ts = ts = response.ts;
                account.pts = pts = response.pts;
                AccountManager.updateAccount(account);
                // Runs startPollingIfCurrent, which checks the session stamp once more before
                // launching the thread.
                callback.run();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // Clearing running lets a later periodic tick try again.
                running = false;
            }
        });
    }

    private static void startPollingIfCurrent(long session) {
        if (session != sessionStart) {
            return;
        }
        Logger.log("sova", "Started longpoll inside!");
        startPolling();
    }

    /**
     * A second call while a request is in flight returns without running its callback. History is
     * requested only when there is network and ts, pts and lastId are all non-zero. Otherwise,
     * with network, the callback runs at once; without network nothing runs.
     */
    public static void fetchUpdates(int lastId, Runnable callback) {
        if (requesting) {
            return;
        }
        requesting = true;

        AccountInfo account = AccountManager.getCurrentAccount();
        if (account == null) {
            requesting = false;
            return;
        }
        long ts = account.ts;
        long pts = account.pts;

        if (isNetworkAvailable() && ts != 0 && pts != 0 && lastId != 0) {
            new GetLongPollHistory(ts, pts, lastId).exec(new ApiCallback() {
                @Override
                public void onSuccess(Object rObj) {
                    handleHistory((GetLongPollHistory.LongPollHistoryResult) rObj);
                }

                public void handleHistory(GetLongPollHistory.LongPollHistoryResult response) {
                    // The new pts replaces the old one in both the account and the static field
                    // before any history item is handled.
                    account.pts = LongPollManager.pts = response.newPts;
                    AccountManager.updateAccount(account);
                    for (int i = 0; i < response.history.size(); i++) {
                        JSONArray update = response.history.get(i);
                        switch (update.optInt(0)) {
                            case 4:
                                int mid = update.optInt(1);
                                break;
                        }
                    }

                    ImCache.putUsers(response.profiles, ImCache.userCache);
                    ImCache.putUsers(response.groups, ImCache.groupCache);

                    // update conversations
                    Iterator<Conversation> iterator = ImCache.conversations.iterator();
                    // Removes every cached conversation whose peerId appears in the response. The
                    // loop below then adds the response copies back. Example: cache {A,B},
                    // response {B,C}, favorites {C} ends with conversations {A,B'} and favorite C
                    // updated in place.
                    while (iterator.hasNext()) {
                        Conversation c = iterator.next();
                        for (Conversation conversation : response.conversations) {
                            if (conversation.peerId != c.peerId) {
                                continue;
                            }
                            iterator.remove();
                            break;
                        }
                    }
                    for (Conversation conversation : response.conversations) {
                        // lastMessage is null when the response's message map lacks that id.
                        conversation.lastMessage = response.messages.get(conversation.lastMessageId);
                        boolean found = false;
                        Iterator<Conversation> favoriteIterator = ImCache.favoriteConversations.iterator();
                        while (favoriteIterator.hasNext()) {
                            Conversation c = favoriteIterator.next();
                            if (c.peerId != conversation.peerId) {
                                continue;
                            }
                            // A favorite keeps its own object and takes the new values through
                            // copyFrom, so it is not added to conversations.
                            c.copyFrom(conversation);
                            found = true;
                            break;
                        }
                        if (!found) {
                            ImCache.conversations.add(conversation);
                        }
                    }

                    // handle history events
                    for (int i = 0; i < response.history.size(); i++) {
                        JSONArray item = response.history.get(i);
                        try {
                            // silent=true with the messages map means the default branch marks
                            // each event silent and hands it that map. Exceptions are caught per
                            // item, so one bad item does not stop the rest.
                            dispatchUpdateAt(item, response.messages, true, 0);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    DialogsHelper.refreshDialogs();
                    // Cleared before the recursive call so that call is not blocked by the guard.
                    // The callback is passed along so it runs once, after the last page.
                    requesting = false;
                    if (response.hasMore) {
                        fetchUpdates(ImCache.getLastMessageId(), callback);
                    } else {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    requesting = false;
                    if (e instanceof ApiException) {
                        ApiException ex = (ApiException) e;
                        // For codes 907 and 908, both cursors are zeroed, polling and the service
                        // are stopped, and the fetch is retried. With ts and pts now 0, the retry
                        // skips the request and runs the callback if there is network. Other
                        // failures are only printed, and the callback does not run.
                        if (ex.code == 907 || ex.code == 908) {
                            account.pts = 0;
                            account.ts = 0;
                            AccountManager.updateAccount(account);
                            LongPollManager.ts = 0;
                            LongPollManager.pts = 0;
                            LongPollManager.stopPolling();
                            fetchUpdates(lastId, callback);
                            return;
                        }
                    }
                    e.printStackTrace();
                }
            });
        } else {
            if (isNetworkAvailable()) {
                requesting = false;
                if (callback != null) {
                    callback.run();
                }
            } else {
                requesting = false;
            }
        }
    }

    public static boolean isRequesting() {
        return requesting;
    }

    private static void startPolling() {
        AccountInfo account = AccountManager.getCurrentAccount();
        // Ends any previous thread first, so only one poll thread holds the current stamp.
        stopLongPoll(true);
        if (account == null) {
            return;
        }
        Logger.log("sova-lp", "Starting longpoll... (" + running + ")");
        // From here on, hasPollStarted (pollStart != 0) rather than running marks an active poll.
        running = false;
        long stamp = pollStart = System.currentTimeMillis();
        pollThread = new LongPollThread(stamp, account);
        pollThread.start();
        SVApp.instance.sendBroadcast(new Intent("ru.quavorio.sovalite.action.LONGPOLL_STARTED"));
        for (MainActivity2 listener : SVApp.activeListeners) {
            // Listener updates are posted to the main handler rather than run on the calling
            // thread.
            UiHelper.mainHandler.post(() -> notifyListenerStarted(listener));
        }
    }

    private static void notifyListenerStarted(MainActivity2 listener) {
        listener.hideStatusAlert(R.string.connecting);
    }

    private static class PeriodicSyncTask extends TimerTask {
        @Override
        public void run() {
            if (isRequesting()) {
                return;
            }
            // Skips while a poll has started and an event was posted within 5 minutes. Example:
            // the last event 2 minutes ago skips; 6 minutes ago lets the check continue.
            if (hasPollStarted() &&
                    System.currentTimeMillis() - AppSettings.getLastLongpollEvent() < 5 * 60 * 1000) {
                return;
            }

            if (!isNetworkAvailable())
                return;

            if (isRunning() || !ImCache.loaded) {
                return;
            }

            boolean shouldStartLp = false;
            // The sync proceeds only when at least one active activity is resumed.
            for (MainActivity2 listener : SVApp.activeListeners) {
                if (listener.isResumed()) {
                    shouldStartLp = true;
                    break;
                }
            }

            if (!shouldStartLp) {
                return;
            }
            // Catches up from the newest cached message, then starts polling as the fetch's
            // callback.
            LongPollManager.fetchUpdates(ImCache.getLastMessageId(), LongPollManager::startLongPoll);
        }
    }

    /**
     * Completion callback used by AdminCheckCallback.
     */
    public interface LongPollCallback {
        void onComplete();

        void onError(Exception e);
    }

    /**
     * Live updates use source id 0 and no messages map.
     */
    public static void dispatchUpdate(JSONArray values, SparseArray<Message2> messages, boolean silent) throws JSONException {
        dispatchUpdateAt(values, messages, silent, 0);
    }

    /**
     * Types 2, 3, 13, 52 and 115 are handled here before parseEvent is consulted, so a registered
     * class with one of those ids is never reached through this method.
     */
    public static void dispatchUpdateAt(JSONArray values, SparseArray<Message2> messages, boolean silent, int sourceId) throws JSONException {
        int type = values.getInt(0);
        switch (type) {
            case 2: {
                int messageId = values.getInt(1);
                int mask = values.getInt(2);
                // Bit 0x80 of the mask posts only a PendingIdEvent. Example: mask 0x81 posts
                // PendingIdEvent, mask 0x01 posts PairIdEvent carrying the mask.
                if ((mask & 0x80) > 0) {
                    dispatchSimpleEvent(messageId, sourceId);
                    break;
                }
                EventDispatcher.postEvent(new PairIdEvent(messageId, mask).setSourceId(sourceId));
                break;
            }
            case 3: {
                int messageId = values.getInt(1);
                int mask = values.getInt(2);
                int peerId = values.getInt(3);
                // Only bit 0x01 posts a ReadMarkEvent. Example: mask 2 posts nothing.
                boolean isInRead = (mask & 0x01) > 0;
                if (isInRead) {
                    ReadMarkEvent event = new ReadMarkEvent();
                    event.peerId = peerId;
                    event.messageId = messageId;
                    event.sourceId = sourceId;
                    EventDispatcher.postEvent(event);
                }
                break;
            }
            case 13: {
                int peerId = values.getInt(1);
                int localId = values.getInt(2);
                Conversation conversation = null;
                for (Conversation ch : ImCache.conversations) {
                    if (ch.peerId == peerId) {
                        conversation = ch;
                        break;
                    }
                }
                // Only the first cached conversation with that peer is removed, and the dialogs
                // refresh only if one was found. deleteConversation runs in either case.
                if (conversation != null) {
                    ImCache.conversations.remove(conversation);
                    DialogsHelper.refreshDialogs();
                }
                ImCache.deleteConversation(peerId);
                break;
            }
            case 52: {
                int mask = values.getInt(2);
                // Subtype 1 resets, 2 adds, 3 removes for the message id at index 3, and 9 masks
                // it. Any other subtype posts nothing.
                switch (values.getInt(1)) {
                    case 1: {
                        EventDispatcher.postEvent(new FlagEvent.FlagResetEvent().setFlags(mask).setSourceId(sourceId));
                        break;
                    }
                    case 2: {
                        EventDispatcher.postEvent(new FlagEvent.FlagAddEvent().setFlags(mask).setSourceId(sourceId));
                        break;
                    }
                    case 3: {
                        int messageId = values.getInt(3);
                        EventDispatcher.postEvent(new FlagEvent.MaskedFlagEvent.FlagRemoveEvent()
                                .setMessageId(messageId).setFlags(mask).setSourceId(sourceId));
                        break;
                    }
                    case 9: {
                        int messageId = values.getInt(3);
                        EventDispatcher.postEvent(new FlagEvent.MaskedFlagEvent.FlagMaskEvent()
                                .setMessageId(messageId).setFlags(mask).setSourceId(sourceId));
                        break;
                    }
                }
                break;
            }
            case 115: {
                // VoIP payloads are forwarded only while the call engine is loaded. Otherwise they
                // are only logged.
                if (CallManager.getInstance().isRunning()) {
                    CallManager.getInstance().handleVoipMessage(values.getJSONObject(1).toString());
                } else {
                    Logger.log("lp", "Missed voip message: " + values.getJSONObject(1).toString());
                }
                break;
            }
            default: {
                LongPollEvent event = EventDispatcher.parseEvent(values);
                if (event != null) {
                    // Messages are attached only after parse() has already run.
                    if (silent)
                        event.setMessages(messages).setSilent();
                    event.setSourceId(sourceId);
                    EventDispatcher.postEvent(event);
                } else
                    Log.w("sova", "Unknown longpoll event: " + values.toString());
            }
        }
    }

    private static void dispatchSimpleEvent(int id, int sourceId) {
        EventDispatcher.postEvent(new PendingIdEvent(id).setSourceId(sourceId));
    }

    /**
     * A network that is still connecting also counts as available.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
