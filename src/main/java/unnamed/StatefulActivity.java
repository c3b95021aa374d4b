/*
 * Gives each activity a UUID key into StateRegistry, so subclasses can store an object with
 * saveState and read it back after recreation. The key is chosen in onCreate, either per instance
 * and carried through the saved-state bundle, or per class name when isStateIdByClassName returns
 * true. Calling finish drops the stored object.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.util.UUID;

@SuppressLint("Registered")
public class StatefulActivity<T> extends BaseActivity {
    protected UUID stateId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isStateIdByClassName()) {
            String className = getClass().getName();
            if (StateRegistry.stateIdsByName.containsKey(className))
                stateId = StateRegistry.stateIdsByName.get(className);
            else {
                stateId = UUID.randomUUID();
                StateRegistry.stateIdsByName.put(className, stateId);
            }
        } else {
            // A recreated activity gets back the UUID written in onSaveInstanceState, so
            // getSavedState finds the earlier object.
            if (savedInstanceState != null) stateId = (UUID) savedInstanceState.getSerializable("stateId");
            else stateId = UUID.randomUUID();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stateId", stateId);
    }

    @Override
    public void finish() {
        super.finish();
        // With class-name keys the UUID stays in stateIdsByName, so the next instance reuses it
        // but finds no state.
        StateRegistry.removeState(stateId);
    }

    public void saveState(T object) {
        StateRegistry.putState(stateId, object);
    }

    public boolean hasSavedState() {
        return StateRegistry.hasState(stateId);
    }

    /**
     * Returns null when nothing was saved.
     */
    public T getSavedState() {
        return (T) StateRegistry.getState(stateId);
    }

    protected boolean isStateIdByClassName() {
        return false;
    }

}
