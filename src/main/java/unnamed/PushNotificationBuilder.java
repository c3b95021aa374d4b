/*
 * Posts one system notification built from the key/value fields of a push message. Subclasses
 * supply the channel id and texts, the group key and the tap intent. showNotification stores the
 * map in fcmData, which getIconResId and subclass hooks read, creates the channel group and
 * channel on API 26 and up, then builds the notification from the "title", "body" and "icon"
 * fields. configureBuilder and then decorateBuilder may adjust the builder before it is posted
 * with the "id" field as tag and that tag's hash as id, so a message with an id already shown
 * replaces that notification.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class PushNotificationBuilder {
    @SuppressLint("StaticFieldLeak")
    private static NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);
    /**
     * Holds the fields of the message being shown; set at the start of showNotification before any
     * hook reads it.
     */
    protected Map<String, String> fcmData;

    public abstract String getGroupKey();

    public abstract Intent getContentIntent();

    /**
     * Maps the "icon" field to a status-bar icon, e.g. "comment_24" gives ic_stat_comment; a
     * missing or unknown name falls back to the logo.
     */
    private int getIconResId() {
        String name = fcmData.get("icon");
        if (name == null)
            return R.drawable.ic_stat_logo;
        Logger.log("sova-fcm", "Incoming FCM icon: " + name);
        switch (name) {
            case "like_24":
                return R.drawable.ic_stat_like;
            case "comment_24":
                return R.drawable.ic_stat_comment;
            case "mention_24":
                return R.drawable.ic_stat_mention;
            case "missed_call_24":
                return R.drawable.ic_stat_missed_call;
            case "user_add_24":
                return R.drawable.ic_stat_user_add;
            default:
                return R.drawable.ic_stat_logo;
        }
    }

    public void showNotification(Map<String, String> data) {
        Logger.log("sovalite-fcm", "Setting FCM for " + getClass().getSimpleName() + ": " + data.toString());
        fcmData = data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The group is created first because the channel refers to it by id through setGroup.
            createNotificationChannelGroup();
            createNotificationChannel();
        }
        // The tag also yields the numeric id and the PendingIntent request code, e.g. "abc" gives
        // "abc".hashCode() = 96354.
        String tag = fcmData.get("id");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(SVApp.instance, getChannelId())
                .setSmallIcon(getIconResId())
                .setColor(SVApp.resolveColor(R.attr.colorPrimary))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(fcmData.get("title"))
                .setContentText(fcmData.get("body"))
                .setGroup(getGroupKey());
        // Runs configureBuilder before decorateBuilder; both are no-ops here, and a later setter
        // call overrides an earlier one.
        configureBuilder(notification);
        decorateBuilder(notification);

        Intent contentIntent = getContentIntent();
        if (contentIntent != null) {
            // Using the tag's hash as request code keeps content intents for different ids apart;
            // FLAG_IMMUTABLE stops the receiver from altering the intent.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(SVApp.instance, tag.hashCode(), contentIntent, PendingIntent.FLAG_IMMUTABLE);
            notification.setContentIntent(contentPendingIntent);
        }

        notificationManager.notify(tag, tag.hashCode(), notification.build());
    }

    /**
     * Hook for subclasses to change the builder; runs first.
     */
    public void configureBuilder(NotificationCompat.Builder builder) {
    }

    /**
     * Second hook, run after configureBuilder.
     */
    public void decorateBuilder(NotificationCompat.Builder builder) {
    }

    /**
     * Shared by channel and group creation, so an override changes both.
     */
    public String getChannelGroupId() {
        return "slng_actions";
    }

    public abstract String getChannelId();

    public abstract int getChannelNameRes();

    public abstract int getChannelDescriptionRes();

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        CharSequence name = SVApp.instance.getResources().getString(getChannelNameRes());
        String description = SVApp.instance.getResources().getString(getChannelDescriptionRes());
        // Channel importance governs on API 26 and up, while the builder's priority applies on
        // older versions.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(getChannelId(), name, importance);
        channel.setDescription(description);
        channel.setGroup(getChannelGroupId());
        NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannelGroup() {
        NotificationChannelGroup channelGroup = new NotificationChannelGroup(getChannelGroupId(),
                SVApp.instance.getResources().getString(getChannelGroupNameRes()));
        NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannelGroup(channelGroup);
    }

    /**
     * Fixed group name string; only the group id can be overridden.
     */
    private int getChannelGroupNameRes() {
        return R.string.notificationChannelGroup_2;
    }
}
