package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quavorio.sovalite.view.OnlineView;

/**
 * A friend came online (long poll event 8), read the way the friends lists use it: the user id
 * and the online type that UserProfile.onlineType holds.
 */
public class UserOnlineEvent extends ProfileEvent {
    public int userId;
    public int onlineType;
    /**
     * Non-zero marks an event that is not to be applied.
     */
    public int errorCode;

    /**
     * Slot 2 carries the platform in its low 8 bits and the app id above them; a known app id
     * gives the app's online type, otherwise the platform is used.
     */
    @Override
    public void parse(JSONArray arr) throws JSONException {
        super.parse(arr);
        userId = groupId;
        onlineType = flags != 0 ? OnlineView.normalizeCode(flags) : arr.optInt(2) % 256;
    }
}
