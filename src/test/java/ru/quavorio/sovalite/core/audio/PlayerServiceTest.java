/*
 * Drives the music queue through PlayerController's static API and checks where a directly built
 * PlayerService ends up. Before each test the service is created and started, and its binder is
 * registered, so PlayerController's bind reaches this same instance. Four tracks are built from
 * JSON. play hands the controller a list and an index and then drains the main looper. transport
 * imitates a media-session command by reflection, because Robolectric delivers none. The tests
 * cover the start, wrap-around on next and previous, shuffle and unshuffle, and what happens at
 * the end of a track under each repeat mode.
 */
package ru.quavorio.sovalite.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;
import unnamed.Audio;
import unnamed.StubSession;

/** The player's queue rules: PlayerController hands a queue to the bound PlayerService, which moves through it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private PlayerService service;
    private final List<Audio> tracks = new ArrayList<>();

    private StubServer server;

    @Before
    public void bindService() throws Exception {
        // music is played signed in (the player's screens read the account)
        server = StubSession.start();
        Application app = RuntimeEnvironment.getApplication();
        // create followed by startCommand gives a running service, which is the instance that
        // binding resolves to.
        service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        // Robolectric's shadow answers a bindService for this component with this service's own
        // binder, which is why getPlayerService later returns the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // Indices 0 to 3 hold the tracks with ids 1 to 4, so that every assertion can compare them
        // by identity.
        for (int i = 1; i <= 4; i++)
            tracks.add(new Audio(new JSONObject().put("id", i).put("owner_id", 1).put("artist", "A").put("title", "T" + i)
                    .put("duration", 60).put("url", "http://127.0.0.1:9/" + i)));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void play(int index) {
        PlayerController.play(tracks, index, false);
        // Binding, starting the service and switching tracks all run as main-thread messages, and
        // idle runs them before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A media button, notification or headset command as the system's media session service hands it to the
     * session (Robolectric routes no transport controls, so this takes the system's part): "onNext" or "onPrevious".
     */
    private void transport(String command) throws Exception {
        // This walks into the platform MediaSession's private callback stub, the same object the
        // system calls. If the framework renames mCbStub or changes the method's signature, this
        // lookup throws.
        Object session = service.getMediaSession().getMediaSession();
        Field stub = session.getClass().getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callback = stub.get(session);
        Method method = callback.getClass().getDeclaredMethod(command, String.class, int.class, int.class);
        method.setAccessible(true);
        // The package name and the two zero ints fill the stub method's (String, int, int)
        // parameters. The idle afterwards lets the session's callback run on the main looper.
        method.invoke(callback, RuntimeEnvironment.getApplication().getPackageName(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsTheServiceAtTheChosenTrack() {
        play(1);
        // getNextStartedService removes the intent from the shadow's list, so it can only be
        // checked once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertSame(service, PlayerController.getPlayerService());
        assertSame(tracks.get(1), PlayerController.getCurrentTrack());
        // assertEquals on lists compares the elements in order, so the playlist must keep the
        // order it was given in.
        assertEquals(tracks, PlayerController.getPlaylist());
    }

    @Test
    public void nextAndPreviousWrapAroundTheQueue() throws Exception {
        // Worked trace: starting at index 3 (the last), next wraps to 0, previous from 0 wraps
        // back to 3, and a second previous goes to 2.
        play(3);
        transport("onNext");
        assertSame(tracks.get(0), service.getCurrentTrack());
        transport("onPrevious");
        assertSame(tracks.get(3), service.getCurrentTrack());
        transport("onPrevious");
        assertSame(tracks.get(2), service.getCurrentTrack());
    }

    @Test
    public void shuffledQueueStartsAtThePlayingTrackAndUnshuffleRestoresTheOrder() throws Exception {
        play(2);
        // After shuffle is turned on, the playing track (index 2) must head the queue.
        PlayerController.setShuffle(true);
        List<Audio> queue = PlayerController.getPlaylist();
        assertSame(tracks.get(2), queue.get(0));
        // Set equality together with equal sizes shows that the shuffled queue holds the same four
        // tracks, with none lost and none repeated.
        assertEquals(new HashSet<>(tracks), new HashSet<>(queue));
        assertEquals(tracks.size(), queue.size());
        // next follows the shuffled order
        transport("onNext");
        // next follows the shuffled queue, so index 1 of that queue is expected, not index 3 of
        // the original list.
        assertSame(queue.get(1), service.getCurrentTrack());
        PlayerController.setShuffle(false);
        // Turning shuffle off must give back the original order, not the shuffled one.
        assertEquals(tracks, PlayerController.getPlaylist());
    }

    @Test
    public void trackEndRepeatsOnceOrMovesOn() {
        play(0);
        PlayerController.setRepeatMode(RepeatMode.ONCE);
        // The same state change is delivered twice. Under ONCE the current track stays at index 0;
        // under DISABLED it advances to index 1 and the state is PLAYING. Idling after each call
        // runs the work the service posts.
        service.onPlayerStateChanged(true, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tracks.get(0), service.getCurrentTrack());
        PlayerController.setRepeatMode(RepeatMode.DISABLED);
        service.onPlayerStateChanged(true, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tracks.get(1), service.getCurrentTrack());
        assertEquals(PlayerController.PlayerState.PLAYING, PlayerController.getState());
    }
}
