/*
 * Sets up Last.fm from the music settings, plays a track and checks what reaches the server's
 * Last.fm side, read back through LastFm.sent. Shadowed MediaSystem classes replace the platform
 * media session, controller, transport and speaker so that playback runs under Robolectric. Login
 * goes through the same row twice: a wrong password must leave the user logged out with an error
 * toast, and the right one turns on both scrobbling and now-playing. Playback must then send one
 * now-playing notice at once and exactly one scrobble after the seek, and logout must clear the
 * session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.audio.PlayerController;
import stubserver.LastFm;
import stubserver.StubServer;

/** Last.fm as a user sets it up from the music page's settings, then listens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {MediaSystem.Session.class, MediaSystem.Controller.class, MediaSystem.Transport.class,
        MediaSystem.Speaker.class})
public class LastFmScrobblerTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
        // a new app process: the reporter has seen no track yet (an earlier test may have left one with River's ids)
        new PlaybackStateReporter().onStateChanged(PlayerController.PlayerState.IDLE);
    }

    @After
    public void stop() {
        // Logs out after every test so the Last.fm session doesn't carry into the next.
        LastFmScrobbler.logout();
        server.stop();
    }

    /** Taps the Last.fm row (it shows the login state) and logs in from its dialog. */
    private static void logIn(Shell shell, String row, String password) throws InterruptedException {
        // The row is found by its current text, which is the login state; in the dialog,
        // R.id.title takes the user name and R.id.text the password.
        Shell.click(shell.text(row));
        ((EditText) shell.view(R.id.title)).setText("AnnaListens");
        ((EditText) shell.view(R.id.text)).setText(password);
        Shell.click(shell.window(R.string.login_username));
    }

    @Test
    public void aLoggedInUserSendsNowPlayingThenOneScrobblePastAMinute() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.music);
            Shell.click(MusicScreensTest.toolbarButton(shell, R.id.toolbar_right_panel));
            Shell.click(shell.window(R.string.music_settings));
            shell.tap(R.string.lastfm);
            String loggedOut = shell.activity.getString(R.string.lastfm_logged_out);
            logIn(shell, loggedOut, "wrong");
            // The wrong password must bring the error toast and leave isLoggedIn false.
            Shell.await(() -> ShadowToast.showedToast(shell.activity.getString(R.string.lastfm_error)) ? true : null);
            assertFalse(LastFmScrobbler.isLoggedIn());
            logIn(shell, loggedOut, "owl-songs");
            // The row's text now names the logged-in user.
            shell.text(shell.activity.getString(R.string.lastfm_logged_in, "AnnaListens"));
            assertTrue(AppSettings.isScrobbleLastFm() && AppSettings.isBroadcastNowPlayingLastFm());

            // back to the music page, one press at a time
            shell.activity.onBackPressed();
            Shell.idle(500);
            shell.activity.onBackPressed();
            Shell.idle(500);
            Shell.player();
            // River's row is reached as the parent of its more button and tapped to play the
            // track.
            Shell.click((View) MusicScreensTest.moreOf(shell.activity.getWindow().getDecorView(), "River").getParent());
            // Now-playing must carry River's artist and track, and after 1500 of idle no scrobble
            // may have been sent yet.
            JSONArray playing = Shell.await(() -> sent("nowplaying", 1));
            assertEquals("Lena Field", playing.getJSONObject(0).getString("artist"));
            assertEquals("River", playing.getJSONObject(0).getString("track"));
            Shell.idle(1500);
            assertEquals(0, sent("scrobbles", 0).length());

            // the full player's seek bar, dragged to two thirds of the track (past the minute that the rule asks for)
            Shell.click(shell.view(R.id.collapse_area));
            View bar = shell.view(R.id.seek_bar);
            long down = SystemClock.uptimeMillis();
            // x is two thirds across the track inside the padding: with width 300 and 10 padding
            // each side, 10 + 280 × 2/3 ≈ 196.7; y is the middle of the bar.
            float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
            // Waits for the first scrobble, then idles 2000 more and checks there is still exactly
            // one.
            JSONArray scrobbles = Shell.await(() -> sent("scrobbles", 1));
            Shell.idle(2000);
            assertEquals(1, sent("scrobbles", 1).length());
            assertEquals("Lena Field", scrobbles.getJSONObject(0).getString("artist"));
            assertEquals("River", scrobbles.getJSONObject(0).getString("track"));
            // The scrobble is filed under the user name entered at login.
            assertEquals("AnnaListens", scrobbles.getJSONObject(0).getString("user"));

            // logout forgets the session
            shell.activity.onBackPressed();
            Shell.idle(500);
            Shell.click(MusicScreensTest.toolbarButton(shell, R.id.toolbar_right_panel));
            Shell.click(shell.window(R.string.music_settings));
            shell.tap(R.string.lastfm);
            // Tapping the logged-in row offers log out, after which the row shows the logged-out
            // text again.
            Shell.click(shell.text(shell.activity.getString(R.string.lastfm_logged_in, "AnnaListens")));
            Shell.click(shell.window(R.string.log_out));
            shell.text(loggedOut);
            assertFalse(LastFmScrobbler.isLoggedIn());
        }
    }

    /** What the stand-in kept of this kind once it holds at least `count` (else null). */
    private JSONArray sent(String kind, int count) {
        // Returns the list only once it has at least count entries, so it can feed Shell.await;
        // with count 0 any list comes back, which reads the current number. Any failure is
        // rethrown unchecked.
        try {
            JSONArray kept = LastFm.sent(server, kind);
            return kept.length() >= count ? kept : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
