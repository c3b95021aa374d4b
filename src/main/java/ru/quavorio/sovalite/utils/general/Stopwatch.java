/*
 * Logs the wall-clock milliseconds between paired startTracking and stopTracking calls that share
 * a name, kept in one static map.
 */
package ru.quavorio.sovalite.utils.general;

import android.util.Log;

import java.util.HashMap;

public class Stopwatch {
    private static HashMap<String, Long> map = new HashMap<>();

    public static void startTracking(String name) {
        long start = System.currentTimeMillis();
        map.put(name, start);
        Log.d("sova-stopwatch", "Started tracking " + name + ", start: " + start);
    }

    public static void stopTracking(String name) {
        // Needs an earlier startTracking with this name: otherwise remove returns null and
        // unboxing it into long throws NullPointerException.
        long start = map.remove(name);
        long stop = System.currentTimeMillis();
        Log.d("sova-stopwatch", "Stopped tracking " + name + ", start: " + start + "ms, stop: " + stop + "ms, consumed: " + (stop - start) + "ms");
    }
}
