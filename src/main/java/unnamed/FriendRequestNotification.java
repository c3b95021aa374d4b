/*
 * Configures notifications for incoming friend requests: same "friend" channel and resources as
 * FriendAcceptedNotification but a separate group key, and a tap sends MainActivity the
 * OPEN_FRIENDS action.
 */
package unnamed;

import android.content.Intent;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class FriendRequestNotification extends PushNotificationBuilder {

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
        i.setAction("ru.quavorio.sovalite.action.OPEN_FRIENDS");
        // The raw "context" string from the payload is passed on unparsed under "generic_data",
        // the same extra name GenericNotification uses.
        i.putExtra("generic_data", fcmData.get("context"));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_REQUESTS";
    }
}
