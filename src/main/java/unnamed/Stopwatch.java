/*
 * Logs the wall-clock time between startTracking and stopTracking calls that share a key, keeping
 * start times in a static map. Starting a key again replaces its earlier start time.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

public class Stopwatch {
    private static HashMap<String, Long> timers = new HashMap<>();

    public static void startTracking(String key) {
        long system = System.currentTimeMillis();
        timers.put(key, system);
        Log.d("sova-stopwatch", "Started tracking " + key + ", start: " + system);
    }

    public static void stopTracking(String key) {
        // Removing the entry pairs each start with one stop; without a prior start, unboxing null
        // throws a NullPointerException.
        long start = timers.remove(key);
        long stop = System.currentTimeMillis();
        Log.d("sova-stopwatch", "Stopped tracking " + key + ", start: " + start + "ms, stop: " + stop + "ms, consumed: " + (stop - start) + "ms");
    }
}
