package unnamed;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses need a public no-arg constructor, because EventDispatcher creates them by reflection.
 */
public abstract class LongPollEvent {
    public SparseArray<Message2> profiles;
    public boolean silent;
    public int sourceId;
    public boolean hasProfiles;

    /**
     * hasProfiles is set even when the profiles passed in are null.
     */
    public LongPollEvent setProfiles(SparseArray<Message2> profiles) {
        this.hasProfiles = true;
        this.profiles = profiles;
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
