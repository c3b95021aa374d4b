/*
 * Gives an activity a UUID key into StateController's static map, so a typed object can be stored
 * there and read back after the activity is recreated. A non-static activity saves its key in the
 * instance-state bundle and restores it in onCreate; a new activity gets a fresh random key.
 * Static subclasses instead share one key per class name. finish removes the stored object.
 */
package ru.quavorio.sovalite.states;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class StateFragmentActivity<T> extends AppCompatActivity {

    protected UUID stateId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every instance of a static subclass reuses the UUID stored under its class name, so all
        // of them read and write the same data.
        if (isStatic()) {
            String name = getClass().getName();
            if (StateController.staticIds.containsKey(name))
                stateId = StateController.staticIds.get(name);
            else {
                stateId = UUID.randomUUID();
                StateController.staticIds.put(name, stateId);
            }
        } else if (savedInstanceState != null)
            stateId = (UUID) savedInstanceState.getSerializable("stateId");
        else
            stateId = UUID.randomUUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stateId", stateId);
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing here means the data survives recreation through the saved bundle but not an
        // explicit finish.
        StateController.clearData(stateId);
    }

    public void setData(T d) {
        StateController.setData(stateId, d);
    }

    public boolean hasData() {
        return StateController.hasData(stateId);
    }

    public void clearDataNow() {
        StateController.clearData(stateId);
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        return (T) StateController.getData(stateId);
    }

    protected boolean isStatic() {
        return false;
    }
}
