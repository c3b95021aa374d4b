/*
 * Plays tracks through the app's UI under Robolectric and checks the result on the PlayerService
 * and through progress reports. Each test opens the fourth tab and the music screen, then starts
 * River by clicking the row that holds River's more button. The listener added in start writes
 * every progress report into position, and the tests reset it to -1 and poll it to know a fresh
 * report has arrived. A stub server is started before each test and stopped after it, unless the
 * cache test has already stopped it and set the field to null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.audio.PlayerCacheService;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.PlayerService;
import stubserver.StubServer;

/** The player as a user has it: the full player's buttons, the notification, and tracks saved to the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {MediaSystem.Session.class, MediaSystem.Controller.class, MediaSystem.Transport.class,
        MediaSystem.Speaker.class})
public class PlayerControlsTest {
    private StubServer server;
    // A one-element array, so the anonymous listener can write into it; -1 means no report has
    // come since the last reset.
    private final long[] position = {-1};
    private final PlayerController.PlayerListener progress = new PlayerController.PlayerListener() {
        @Override
        public void onProgress(long at, long duration) {
            position[0] = at;
        }
    };

    @Before
    public void start() throws Exception {
        server = StubSession.start();
        // The listener is added on the static PlayerController, so stop must remove it or it would
        // keep writing into a finished test's array.
        PlayerController.addListener(progress);
    }

    @After
    public void stop() {
        PlayerController.removeListener(progress);
        // The field is null when the cache test has already stopped the server itself.
        if (server != null) server.stop();
    }

    /** My music (Evening, then River) with River playing. */
    private PlayerService playRiver(Shell shell) throws Exception {
        shell.tap(R.string.music);
        PlayerService service = Shell.player();
        // The parent of River's more button is the track's row, and clicking that row starts
        // River.
        Shell.click((View) MusicScreensTest.moreOf(shell.activity.getWindow().getDecorView(), "River").getParent());
        // The lambda yields null until the service has a current track, so the wait lasts until
        // playback has begun.
        Shell.await(() -> service.getCurrentTrack() != null ? service.getCurrentTrack() : null);
        // the queue is the page's list, which all track pages share: it holds the server's two tracks once a load that an earlier test's page left running is over
        Shell.await(() -> service.getQueue().stream().map(track -> track.title).collect(java.util.stream.Collectors.toList()).equals(java.util.Arrays.asList("Evening", "River")) ? true : null);
        return service;
    }

    @Test
    public void previousGoesBackAtATracksStartAndRestartsItPastOneAndAHalfSeconds() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            PlayerService service = playRiver(shell);
            // River is second in the queue and has only just started, so previous moves back to
            // Evening.
            Shell.click(shell.view(R.id.prev));
            Shell.idle(100);
            assertEquals("Evening", service.getCurrentTrack().title);
            // The wait goes past 1.6 s into Evening, so the next previous falls on the restart
            // side of the 1.5 s limit.
            Shell.await(() -> position[0] > 1600 ? true : null);
            Shell.click(shell.view(R.id.prev));
            // The reset comes after the click, so the wait below accepts only a report written
            // from here on.
            position[0] = -1;
            Shell.await(() -> position[0] >= 0 ? true : null);
            assertEquals("Evening", service.getCurrentTrack().title);
            // A position still above 1600 ms would fail this check; after a restart the position
            // starts again near 0.
            assertTrue(position[0] < 1500);
        }
    }

    @Test
    public void theNotificationShowsTheTrackAndGoesBackFromItsPreviousButton() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            PlayerService service = playRiver(shell);
            NotificationManager manager = (NotificationManager) shell.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Scans every notification posted through the manager until one has River as its
            // title; the lambda yields null until then.
            Notification shown = Shell.await(() -> {
                for (Notification n : shadowOf(manager).getAllNotifications())
                    if ("River".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) return n;
                return null;
            });
            assertEquals("Lena Field", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // its first action, previous, as Android hands it to the service
            service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
            Shell.idle(100);
            assertEquals("Evening", service.getCurrentTrack().title);
        }
    }

    @Test
    public void aTrackSavedToTheCachePlaysWithTheServerStopped() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.music);
            // the cache service as Android creates it for the sheet's binding, and then hands it the sheet's start
            Application app = RuntimeEnvironment.getApplication();
            // The service's binder is registered for its component, so a bindService call for
            // PlayerCacheService receives this instance.
            PlayerCacheService cache = Robolectric.buildService(PlayerCacheService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerCacheService.class), cache.onBind(null));
            View more = MusicScreensTest.moreOf(shell.activity.getWindow().getDecorView(), "River");
            Shell.click(more);
            Shell.click(shell.window(R.string.cache));
            Intent started;
            // Started-service intents are taken in order, and any other service's intent is
            // skipped until the cache service's own.
            do started = shadowOf(app).getNextStartedService();
            while (!PlayerCacheService.class.getName().equals(started.getComponent().getClassName()));
            cache.onStartCommand(started, 0, 1);
            // Waits until MusicCache reports the track it returns for getTrack(1, 2) as cached,
            // and keeps that track for the cleanup at the end.
            Audio cached = Shell.await(() -> MusicCache.isTrackCached(MusicCache.getTrack(1, 2)) ? MusicCache.getTrack(1, 2) : null);
            // The server is stopped and the field cleared, so stop skips it and playback from here
            // can come only from the cache.
            server.stop();
            server = null;
            PlayerService service = Shell.player();
            Shell.click((View) more.getParent());
            // A position past 500 ms shows the track is actually playing, not only selected.
            Shell.await(() -> position[0] > 500 ? true : null);
            assertEquals("River", service.getCurrentTrack().title);
            // The cached track is removed so a later test does not find it already saved.
            MusicCache.removeTrack(cached);
        }
    }
}
