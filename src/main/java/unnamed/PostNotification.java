/*
 * Configures post notifications on the "post" channel and group. A tap opens MainActivity with a
 * view action on the payload's "url", and the builder gets an expandable big-text style.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class PostNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "post";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelPostDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelPost;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(fcmData.get("url")));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_POSTS";
    }

    @Override
    public void decorateBuilder(androidx.core.app.NotificationCompat.Builder builder) {
        // BigTextStyle shows the full payload "body" when the notification is expanded rather than
        // one truncated line; this override plugs into the base builder's decoration step.
        builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(fcmData.get("body")));
    }
}
