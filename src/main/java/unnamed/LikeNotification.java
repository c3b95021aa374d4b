/*
 * Configures like notifications, which post to the "comment" channel id shared with
 * CommentNotification yet pass their own like name and description resources and group under a
 * separate key.
 */
package unnamed;

import android.content.Intent;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class LikeNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "comment";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelLikeDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelLike;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction("ru.quavorio.sovalite.action.OPEN_URL");
        // A tap reuses the OPEN_URL action and "not_url" extra of CommentNotification, pointing at
        // the payload's "url".
        i.putExtra("not_url", fcmData.get("url"));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_LIKES";
    }
}
