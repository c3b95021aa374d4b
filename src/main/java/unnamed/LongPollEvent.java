/*
 * Base for events delivered by EventDispatcher. Each subclass parses an update array and reports
 * its numeric type, and the setters return this so calls can chain. sourceId, silent and the
 * messages map are set by callers around parsing.
 */
package unnamed;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class LongPollEvent {
    public SparseArray<Message2> messages;
    public boolean silent;
    public int sourceId;
    public boolean hasMessages;

    /**
     * hasMessages is set even when the messages passed in are null.
     */
    public LongPollEvent setMessages(SparseArray<Message2> messages) {
        this.hasMessages = true;
        this.messages = messages;
        return this;
    }

    public LongPollEvent setSourceId(int sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public LongPollEvent setSilent() {
        this.silent = true;
        return this;
    }

    public abstract void parse(JSONArray values) throws JSONException;

    public abstract int getType();
}
