/*
 * Carries one item id from its constructor; parse ignores its input and getType returns -1.
 */
package unnamed;

import org.json.JSONArray;

public class PendingIdEvent extends LongPollEvent {
    public int itemId;

    public PendingIdEvent(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public void parse(JSONArray values) {

    }

    @Override
    public int getType() {
        return -1;
    }
}
