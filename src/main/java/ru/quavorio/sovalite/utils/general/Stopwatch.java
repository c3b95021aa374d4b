package ru.quavorio.sovalite.utils.general;

import android.util.Log;

import java.util.HashMap;

public class Stopwatch {
    /**
     * Keyed by name, so starting the same name twice keeps only the later start.
     */
    private static HashMap<String, Long> map = new HashMap<>();

    public static void startTracking(String name) {
        long l = System.currentTimeMillis();
        map.put(name, l);
        Log.d("sova-stopwatch", "Started tracking " + name + ", start: " + l);
    }

    public static void stopTracking(String name) {
        // Unboxing throws NullPointerException if the name was never started or was already
        // stopped.
        long l = map.remove(name);
        long l2 = System.currentTimeMillis();
        Log.d("sova-stopwatch", "Stopped tracking " + name + ", start: " + l + "ms, stop: " + l2 + "ms, consumed: " + (l2 - l) + "ms");
    }
}
