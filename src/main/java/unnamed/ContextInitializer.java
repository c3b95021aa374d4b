package unnamed;

import android.content.Context;

/**
 * A step SVApp.onCreate runs with the application after the auto-start scripts. No other file
 * tells what it did, so it does nothing.
 */
public class ContextInitializer {
    public static void init(Context context) {
    }
}
