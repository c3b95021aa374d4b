/*
 * Keeps arbitrary objects in a process-wide static map keyed by UUID, plus a static table from
 * names to UUIDs; entries stay until removed.
 */
package ru.quavorio.sovalite.states;

import java.util.HashMap;
import java.util.UUID;

class StateController {
    private static HashMap<UUID, Object> dataMap = new HashMap<>();

    /**
     * Maps a class name to one reused UUID; StateFragmentActivity fills it.
     */
    static HashMap<String, UUID> staticIds = new HashMap<>();

    static void clearData(UUID id) {
        dataMap.remove(id);
    }

    static void setData(UUID id, Object data) {
        dataMap.put(id, data);
    }

    static boolean hasData(UUID id) {
        return dataMap.containsKey(id);
    }

    static Object getData(UUID id) {
        return dataMap.get(id);
    }
}
