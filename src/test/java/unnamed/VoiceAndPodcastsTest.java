package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.VoicePlayer;
import stubserver.StubServer;

/** Voice messages in a chat (Boris's is played and transcribed, one is recorded and sent) and a community's podcast episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {MediaSystem.Session.class, MediaSystem.Controller.class, MediaSystem.Transport.class,
        MediaSystem.Speaker.class})
public class VoiceAndPodcastsTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** An API call to the server stand-in as the user of this token, its answer. */
    private String call(String token, String method, String params) throws Exception {
        try (InputStream in = new URL(server.url() + "/method/" + method + "?v=5.131&access_token=" + token + "&" + params).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The chat with Boris, opened by its link. */
    private static Shell chatWithBoris() {
        Shell shell = new Shell();
        shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im?sel=2")));
        return shell;
    }

    @Test
    public void aVoiceMessageInAChatPlays() throws Exception {
        // Boris sends Anna his voice message (a document of the seed)
        call("token-boris", "messages.send", "peer_id=1&random_id=7&attachment=audio_message2_1");
        try (Shell shell = chatWithBoris()) {
            Shell.click(shell.view(R.id.play_view));
            Shell.await(() -> VoicePlayer.getState() == VoicePlayer.PlaybackState.PLAYING ? true : null);
            VoicePlayer.stop();
        }
    }

    @Test
    public void aVoiceMessagesTranscriptIsShown() throws Exception {
        call("token-boris", "messages.send", "peer_id=1&random_id=8&attachment=audio_message2_1");
        try (Shell shell = chatWithBoris()) {
            shell.tap(R.string.transcript_label_call_to_action);
            // the speech stand-in transcribes the 3 seconds that the voice message's file holds
            shell.text("Transcript: A voice message of 3 seconds");
        }
    }

    @Test
    public void aVoiceMessageIsRecordedAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaSystem.microphone();
        try (Shell shell = chatWithBoris()) {
            View mic = shell.view(R.id.item_type);
            long down = SystemClock.uptimeMillis();
            mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, mic.getWidth() / 2f, mic.getHeight() / 2f, 0));
            // held for more than a second of real time
            Thread.sleep(1500);
            Shell.idle(200);
            mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mic.getWidth() / 2f, mic.getHeight() / 2f, 0));
            Shell.await(() -> {
                try {
                    return call("token-anna", "messages.getHistory", "peer_id=2&count=1").contains("\"audio_message\"") ? true : null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void aLockedRecordingsTimerGoesOnWhenAMessageIsRepliedTo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaSystem.microphone();
        try (Shell shell = chatWithBoris()) {
            View mic = shell.view(R.id.item_type);
            float x = mic.getWidth() / 2f, y = mic.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            Shell.idle(200);
            // slid up, the recording locks and goes on without the finger
            mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 400, 0));
            mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 400, 0));
            Shell.click(shell.window("Hi Anna"));
            Shell.click(shell.window(R.string.reply));
            // the timer's once-a-second ticks go on (a tick off the UI thread that hides the reply bar would end them)
            TextView timer = shell.activity.findViewById(R.id.recording_timer);
            Shell.await(() -> "0:05".contentEquals(timer.getText()) ? true : null);
            Shell.click(shell.view(R.id.stop_button));
        }
    }

    @Test
    public void aCommunitysPodcastEpisodesOpenFromItsPage() throws Exception {
        try (Shell shell = new Shell()) {
            shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/birds")));
            shell.tap(R.string.podcasts);
            Shell.player();
            long[] position = {-1};
            PlayerController.PlayerListener progress = new PlayerController.PlayerListener() {
                @Override
                public void onProgress(long at, long duration) {
                    position[0] = at;
                }
            };
            PlayerController.addListener(progress);
            try {
                shell.tap("Owls at night, episode 1");
                Shell.await(() -> position[0] > 500 ? true : null);
                // an episode's next and previous seek 10 s forward and back
                long before = position[0];
                Shell.click(shell.view(R.id.next));
                // (a restart would report less than before)
                Shell.await(() -> position[0] >= 10000 || position[0] < before ? true : null);
                assertTrue(position[0] >= 10000);
                Shell.await(() -> position[0] >= 12000 ? true : null);
                Shell.click(shell.view(R.id.prev));
                Shell.await(() -> position[0] < 10000 ? true : null);
                assertTrue(position[0] > 1500);
            } finally {
                PlayerController.removeListener(progress);
            }
            // the episode's own page, with its podcast badge
            shell.tap(R.string.podcast_open);
            shell.text(R.string.podcast);
        }
    }

    @Test
    public void aPodcastsLinkOpensTheOwnersEpisodes() throws Exception {
        try (Shell shell = new Shell()) {
            shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/podcasts-10")));
            shell.text("Owls at night, episode 1");
        }
    }
}
