/*
 * Registry of feature flags keyed by a short id, filled once in the static initializer. isEnabled
 * returns true for a registered flag marked enabled. Otherwise it reads a boolean preference
 * stored under "dev_flag_" plus the id, and unregistered ids always give false.
 */
package ru.quavorio.sovalite.experiments;

import java.util.HashMap;

import ru.quavorio.sovalite.core.AppSettings;

public class Experiments {
    public static HashMap<String, Experiment> experiments = new HashMap<>();

    static {
        putEx("musicSearchV2", "Улучшенный поиск музыки", true);
    }

    public static boolean isEnabled(String id) {
        Experiment ex = experiments.get(id);
        if (ex != null) {
            if (ex.enabled) {
                return true;
            }

            return AppSettings.getPrefs().getBoolean(ex.id, false);
        }

        return false;
    }

    public static class Experiment {
        Experiment(String id, String name, boolean enabled) {
            // The stored id carries the prefix, so the preference key for "musicSearchV2" is
            // "dev_flag_musicSearchV2", while the map key stays unprefixed.
            this.id = "dev_flag_" + id;
            this.name = name;
            this.enabled = enabled;
        }

        public String id;
        public String name;
        public boolean enabled;
    }

    private static void putEx(String id, String name, boolean enabled) {
        experiments.put(id, new Experiment(id, name, enabled));
    }
}
