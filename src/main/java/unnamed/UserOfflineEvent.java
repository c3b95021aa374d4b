package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A friend went offline (long poll event 9), read the way the friends lists use it.
 */
public class UserOfflineEvent extends NotificationFlagEvent {
    public int userId;
    /**
     * Non-zero marks an event that is not to be applied.
     */
    public int errorCode;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        super.parse(arr);
        userId = peerId;
    }
}
