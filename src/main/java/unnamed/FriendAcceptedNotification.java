/*
 * Configures notifications for accepted friend requests on the "friend" channel, which
 * FriendRequestNotification also uses with the same resources, but grouped apart from requests by
 * their own group key.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class FriendAcceptedNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "friend";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelFriendDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelFriend;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        // A tap opens MainActivity as a standard view action on the payload's "url" as data, not
        // through one of the custom actions the other kinds use.
        i.setData(Uri.parse(fcmData.get("url")));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_REQUESTS_ACCEPTED";
    }
}
