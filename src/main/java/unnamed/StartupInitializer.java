package unnamed;

/**
 * A step SVApp.onCreate runs after the player receivers are registered. No other file tells what
 * it did, so it does nothing.
 */
public class StartupInitializer {
    public static void run() {
    }
}
