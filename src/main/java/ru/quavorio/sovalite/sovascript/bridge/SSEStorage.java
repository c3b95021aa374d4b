/*
 * Key-value storage calls exposed to scripts, keyed by string.
 */
package ru.quavorio.sovalite.sovascript.bridge;

public interface SSEStorage {
    void set(String key, String value);

    String get(String key);

    void remove(String key);

    void clear();
}
