/*
 * Playback repeat modes; next() cycles them in declaration order, wrapping to DISABLED.
 */
package ru.quavorio.sovalite.core.audio;

public enum RepeatMode {
    DISABLED,
    PLAYLIST,
    ONCE;

    public RepeatMode next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
