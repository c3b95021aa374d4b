/*
 * Reacts to connectivity broadcasts. It starts long polling when the network returns and the cache
 * is loaded, stops it when the network is lost, and replays queued notifications whenever the
 * network is up.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Objects;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.requireNonNull(intent.getAction()).equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (LongPollManager.isNetworkAvailable() && !LongPollManager.hasPollStarted() && !LongPollManager.isRunning() && !LongPollManager.isRequesting() && ImCache.loaded) {
                Logger.log("sova-lp", "Network state changed, starting longpoll!");
                int lastMessageId = ImCache.getLastMessageId();
                Runnable onReady = LongPollManager::startLongPoll;
                // With a known last message id and db suffix 0, missed updates are fetched first
                // and polling starts after them; otherwise polling starts at once.
                if (lastMessageId != 0 && ImCache.dbSuffix == 0)
                    LongPollManager.fetchUpdates(lastMessageId, onReady);
                else
                    onReady.run();
            } else if (!LongPollManager.isNetworkAvailable() && LongPollManager.hasPollStarted())
                LongPollManager.stopPolling();
            if (LongPollManager.isNetworkAvailable()) {
                MessageNotifier.flushPendingNotifications();
            }
        }
    }
}
