/*
 * Reads the unread count from index 1 of update 80. While parsing it also stores the count as the
 * messages badge in BottomNavHelper, so the badge changes before any listener receives the event.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An event representing a change of unread message counter
 */
public class UnreadCounterEvent extends LongPollEvent {
    public int count;

    /**
     * Required by EventDispatcher, which creates instances through newInstance. That path does not
     * call parse, so no badge is written there.
     */
    public UnreadCounterEvent() {
    }

    public UnreadCounterEvent(int count) {
        this.count = count;
    }

    @Override
    public void parse(JSONArray values) throws JSONException {
        this.count = values.getInt(1);
        BottomNavHelper.badgeCounts.put(BottomNavHelper.BADGE_ID_MESSAGES, this.count);
    }

    @Override
    public int getType() {
        return 80;
    }
}
