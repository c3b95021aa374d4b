/*
 * Carries two ids set only through the constructor; parse reads nothing and the type is -1, like
 * the other constructor-built events here.
 */
package unnamed;

import org.json.JSONArray;

public class PairIdEvent extends LongPollEvent {
    public int firstId;
    public int secondId;

    public PairIdEvent(int firstId, int secondId) {
        this.firstId = firstId;
        this.secondId = secondId;
    }

    @Override
    public void parse(JSONArray values) {

    }

    @Override
    public int getType() {
        return -1;
    }
}
