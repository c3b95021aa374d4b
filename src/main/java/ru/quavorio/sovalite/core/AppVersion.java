/*
 * Holds remote integer flags and strings in class-wide maps guarded by the class lock;
 * applyRemotePrefs merges a reply into them, and the getters read them with 0 or empty-string
 * fallbacks.
 */
package ru.quavorio.sovalite.core;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Values the badges server sends in "remote_prefs" (VerifiedBadges), under the lower-case names
 * of the constants, e.g. {"send_ogg": 1, "official_version_int": 5000, "official_version_str": "5.0"}.
 * Until they come, features are off and values empty.
 */
public class AppVersion {
    public enum Feature {
        SEND_OGG, OFFICIAL_VERSION_INT
    }

    public enum Key {
        OFFICIAL_VERSION_STR
    }

    private static final Map<Feature, Integer> features = new EnumMap<>(Feature.class);
    private static final Map<Key, String> strings = new EnumMap<>(Key.class);

    public static synchronized void applyRemotePrefs(JSONObject prefs) {
        if (prefs == null) return;
        for (Feature feature : Feature.values()) {
            String name = feature.name().toLowerCase();
            // Only keys present are written, so a later reply without a key keeps the earlier
            // value; org.json's optInt turns "1" into 1 and gives 0 for a value it can't read as a
            // number.
            if (prefs.has(name)) features.put(feature, prefs.optInt(name));
        }
        for (Key key : Key.values()) {
            String name = key.name().toLowerCase();
            if (prefs.has(name)) strings.put(key, prefs.optString(name));
        }
    }

    public static synchronized int get(Feature feature) {
        Integer value = features.get(feature);
        return value == null ? 0 : value;
    }

    public static boolean hasFeature(Feature feature) {
        // Any nonzero value, negative included, counts as on.
        return get(feature) != 0;
    }

    public static synchronized String getString(Key key) {
        String value = strings.get(key);
        return value == null ? "" : value;
    }
}
