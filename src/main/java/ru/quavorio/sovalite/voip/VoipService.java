/*
 * Runs a foreground service that shows an incoming-call notification and turns its Accept and
 * Decline buttons into in-app broadcasts. onStartCommand stores the caller name and posts the
 * notification under id 12350. onCreate registers the receiver for the button broadcasts, and
 * onDestroy unregisters it and cancels the notification. The receiver drops any broadcast that
 * lacks this instance's token, then acts on CallManager and stops the service.
 */
package ru.quavorio.sovalite.voip;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;
import java.util.UUID;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

import unnamed.Logger;

public class VoipService extends Service {
    /**
     * Taken from the start intent's "name" extra and shown as the notification text; it stays null
     * if the service starts with a null intent.
     */
    private String callerName;
    /**
     * A random value set once per instance and put into each action intent; a broadcast built by
     * another service instance carries a different token and is ignored.
     */
    private final String actionToken = UUID.randomUUID().toString();
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!actionToken.equals(intent.getStringExtra("token")))
                return;
            CallManager manager = CallManager.getInstance();
            if (!manager.isRunning() && CallManager.needsService()) {
                CallManager.ensureService(VoipService.this);
            }
            // Throws if the broadcast has no action; any action other than the two handled here
            // does nothing.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "sova.voip.action.ACCEPT_CALL":
                    Logger.log("voip-service", "Accepting call");
                    manager.accept();
                    // Removes the notification and stops the service before opening the call
                    // screen; FLAG_ACTIVITY_NEW_TASK is required because a Service is not an
                    // activity context.
                    stopForeground(true);
                    stopSelf();
                    Intent activityIntent = new Intent(VoipService.this, VoipCallActivity.class);
                    activityIntent.putExtra("peer_id", manager.getPeerId());
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activityIntent);
                    break;
                case "sova.voip.action.DECLINE_CALL":
                    Logger.log("voip-service", "Declining call");
                    manager.hangup();
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(callReceiver);
        NotificationManagerCompat.from(this).cancel(12350);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter("sova.voip.action.ACCEPT_CALL");
        intentFilter.addAction("sova.voip.action.DECLINE_CALL");
        // Registered here and unregistered in onDestroy, so the receiver lives only as long as
        // this instance; RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        registerReceiver(callReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, and then the
        // caller name stays unset.
        if (intent != null)
            callerName = intent.getStringExtra("name");
        // This is the same id that onDestroy cancels.
        startForeground(12350, buildNotification());
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createVoipChannel() {
        CharSequence name = SVApp.instance.getResources().getString(R.string.voip_incoming_calls_channel);
        NotificationChannel notificationChannel = new NotificationChannel("voip", name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, VoipCallActivity.class);
        intent.putExtra("peer_id", CallManager.getInstance().getPeerId());
        intent.putExtra("incoming", true);
        // Both action PendingIntents use request code 0 but differ in action, so they stay
        // distinct, and FLAG_UPDATE_CURRENT swaps in this instance's token extra.
        return new NotificationCompat.Builder(this, "voip")
                .setContentTitle(getString(R.string.voip_incoming_call))
                .setContentText(callerName)
                .setSmallIcon(R.drawable.ic_logo)
                .addAction(R.drawable.ic_call_black_24dp, getString(R.string.accept), PendingIntent.getBroadcast(this, 0, createActionIntent("sova.voip.action.ACCEPT_CALL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.ic_call_end_black_24dp, getString(R.string.decline), PendingIntent.getBroadcast(this, 0, createActionIntent("sova.voip.action.DECLINE_CALL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private Intent createActionIntent(String action) {
        Intent actionIntent = new Intent(action);
        // Setting the package limits delivery of the broadcast to this app.
        actionIntent.setPackage(getPackageName());
        actionIntent.putExtra("token", actionToken);
        return actionIntent;
    }
}
