/*
 * Toast call exposed to scripts; the flag chooses long or short duration.
 */
package ru.quavorio.sovalite.sovascript.bridge;

public interface SSEToast {
    void toast(String message, boolean longLength);
}
