/*
 * Holds an int from its constructor or from slot 1 of an array. Parsing also stores that value as
 * the messages badge count in BottomNavHelper.badgeCounts.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingIntEvent extends LongPollEvent {
    public int value;

    public SettingIntEvent(int value) {
        this.value = value;
    }

    public SettingIntEvent() {

    }

    @Override
    public void parse(JSONArray arr) throws JSONException {
        value = arr.getInt(1);
        BottomNavHelper.badgeCounts.put(BottomNavHelper.BADGE_ID_MESSAGES, value);
    }

    @Override
    public int getType() {
        return -1;
    }
}
