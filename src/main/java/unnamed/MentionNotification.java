/*
 * Configures mention notifications on their own "mention" channel and group. The tap intent asks
 * MainActivity to open a chat, taking the chat id from a JSON object carried as text in the
 * payload's "context" entry.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class MentionNotification extends PushNotificationBuilder {

    @Override
    public String getChannelId() {
        return "mention";
    }

    @Override
    public int getChannelDescriptionRes() {
        return R.string.pushChannelMentionDesc;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.pushChannelMention;
    }

    @Override
    public Intent getContentIntent() {
        Intent i = new Intent(SVApp.instance, MainActivity.class);
        i.setAction("ru.quavorio.sovalite.action.OPEN_CHAT");
        try {
            // For example a context of {"chat_id":17} puts the int 17 under "chat_id"; malformed
            // JSON or a missing key is only logged, and the intent is still returned without that
            // extra.
            JSONObject context = new JSONObject(fcmData.get("context"));
            i.putExtra("chat_id", context.getInt("chat_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public String getGroupKey() {
        return "ru.quavorio.sovalite.group.GROUP_MENTIONS";
    }
}
