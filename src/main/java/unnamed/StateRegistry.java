/*
 * Keeps state objects in static maps for the life of the process: UUID to object, and class name
 * to UUID for activities that share one id per class. Entries leave only through removeState.
 */
package unnamed;

import java.util.HashMap;
import java.util.UUID;

class StateRegistry {
    private static HashMap<UUID, Object> stateObjects = new HashMap<>();
    static HashMap<String, UUID> stateIdsByName = new HashMap<>();

    static void removeState(UUID stateId) {
        stateObjects.remove(stateId);
    }

    static void putState(UUID stateId, Object state) {
        stateObjects.put(stateId, state);
    }

    static boolean hasState(UUID stateId) {
        return stateObjects.containsKey(stateId);
    }

    static Object getState(UUID stateId) {
        return stateObjects.get(stateId);
    }
}
