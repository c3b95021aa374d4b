package ru.quavorio.sovalite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;

/**
 * The README start command, `mvn test -Dtest=StartApp` (the plain `mvn test` leaves it out): starts the server
 * stand-in on 127.0.0.1, points the app's hosts at it, starts MainActivity as Android would (Robolectric has already
 * created SVApp), follows the activities it starts (with no account: the login screen), runs the main looper for a
 * few seconds and saves the window of the last one as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // AppSettings reads the hosts at each request, so setting them before the first activity is in time.
            AppSettings.getPrefs().edit().putString("apiUrl", server.url()).putString("oauthUrl", server.url())
                    .putString("vkuiHost", server.url()).putString("vkdesktop", server.url())
                    .putString("speechUrl", server.url() + "/speech")
                    .putString("wallpapersUrl", server.url() + "/lite/backgrounds.php").putString("lastfmUrl", server.url() + "/2.0/").commit();
            Activity activity = follow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 50);
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("StartApp: " + activity.getClass().getName() + " saved in " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the activity of this intent as Android would (one that finishes in onCreate is not shown), then each
     * activity it starts in turn, with `steps` tenths of a second of main looper after each; answers the last one.
     */
    /** The activities that follow() started and didn't destroy, for a test that ends them. */
    static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    static Activity follow(Intent intent, int steps) throws Exception {
        Activity activity;
        do {
            Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(started, intent).create();
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            else controller.destroy();
            if (!controller.get().isDestroyed()) running.add(controller);
            activity = controller.get();
            runLooper(steps);
        } while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return activity;
    }

    /** Main looper for `steps` tenths of a second, in real time too: replies of the server come back on other threads. */
    static void runLooper(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
