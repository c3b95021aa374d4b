package com.galvevan.sovascript.bridge;

/**
 * Exposed to scripts as "SSELog".
 */
public interface SSELog {
    void log(String text);
}
