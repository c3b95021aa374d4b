/*
 * Starts the app with opening page 7, polls the view tree until a shown "River" title appears,
 * then clicks that row and records what the player announces through a PlayerController listener.
 * The after-step puts the opening page back to 0 so later tests start on the default page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.PlayerService;
import stubserver.StubServer;

/**
 * The music page as the app opens it (main tab 7) with its pages from the server stand-in, and a tap on a track
 * plays that track.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        AppSettings.setOpeningFragment(0);
        server.stop();
    }

    /**
     * Depth-first, parents before children, returns the first shown TextView whose text equals the
     * given string; contentEquals compares the CharSequence as is, styled or not.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void myTracksShowAndATapStartsThePlayer() throws Exception {
        AppSettings.setOpeningFragment(7);
        try (Shell shell = new Shell()) {
            Activity activity = shell.activity;
            View river = null;
            // Each pass advances the main looper by 100 ms and sleeps 50 ms, so both posted work
            // and background loading move on; after 20 seconds it gives up and the assert below
            // reports it.
            for (long deadline = System.currentTimeMillis() + 20000; river == null && System.currentTimeMillis() < deadline; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                river = find(activity.getWindow().getDecorView(), "River");
            }
            assertNotNull(river);
            View row = river;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            PlayerService service = Shell.player();
            List<Audio> played = new ArrayList<>();
            PlayerController.PlayerListener listener = new PlayerController.PlayerListener() {
                @Override
                public void onTrackChanged(Audio track) {
                    // Null tracks are skipped, so the list holds only real announcements.
                    if (track != null) played.add(track);
                }
            };
            PlayerController.addListener(listener);
            // Drops anything announced between adding the listener and the tap.
            played.clear();
            row.performClick();
            // Running the looper delivers the click's work and the player's track-change calls.
            shadowOf(Looper.getMainLooper()).idle();
            // the first track the player announces (a one-second track may end and move on while the looper runs)
            assertEquals("River", played.get(0).title);
            // The service PlayerController reports must be the one Shell.player returned before
            // the tap.
            assertEquals(service, PlayerController.getPlayerService());
            PlayerController.removeListener(listener);
        }
    }
}
