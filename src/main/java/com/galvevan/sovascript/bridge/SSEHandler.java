package com.galvevan.sovascript.bridge;

/**
 * Exposed to scripts as "SSEHandler"; functions are named by their key in sseHandlerFunctionsMap.
 */
public interface SSEHandler {
    void postDelayed(String functionName, int delayMs);

    void postRepeating(String functionName, int initialDelayMs, int repeatOverMs);

    void cancel(String functionName);
}
