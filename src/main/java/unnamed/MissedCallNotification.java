/*
 * Configures missed-call notifications on a dedicated "missedCalls" channel and group; unlike the
 * other builders here it supplies no tap intent, returning null from getContentIntent.
 */
package unnamed;

import android.content.Intent;

import ru.quavorio.sovalite.R;

public class MissedCallNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "missedCalls";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelMissedCallsDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelMissedCalls;
    }

    @Override
    public Intent getContentIntent() {
        return null;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_MISSED_CALLS";
    }
}
