/*
 * Configures notifications on the "generic" channel and group; a tap sends MainActivity the
 * GENERIC_SHOW action with the payload's "context" string attached.
 */
package unnamed;

import android.content.Intent;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class GenericNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "generic";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelGenericDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelGeneric;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction("ru.quavorio.sovalite.action.GENERIC_SHOW");
        // The context stays a raw string here, so any parsing of it happens on the receiving side.
        i.putExtra("generic_data", fcmData.get("context"));
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_GENERICMSG";
    }
}
