/*
 * Dialog calls exposed to scripts; callbackId names the script callback that later receives the
 * answer.
 */
package ru.quavorio.sovalite.sovascript.bridge;

public interface SSEDialogs {
    void alert(String message);

    void confirm(String message, String callbackId);

    void prompt(String message, String callbackId);

    void pickFile(String message, String callbackId);

    void pickFromList(String message, String[] list, String callbackId);
}
