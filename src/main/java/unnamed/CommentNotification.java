/*
 * Describes comment push notifications: the channel they post to, its localized name and
 * description, their group key, and a tap intent that asks MainActivity to open the URL carried in
 * the push data.
 */
package unnamed;

import android.content.Intent;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class CommentNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "comment";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelCommentDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelComment;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction("ru.quavorio.sovalite.action.OPEN_URL");
        // The URL comes from the payload's "url" entry under the "not_url" extra; LikeNotification
        // builds the same intent.
        i.putExtra("not_url", fcmData.get("url"));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_COMMENTS";
    }
}
