package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.video.VideoActivity;
import stubserver.StubServer;

/** The player, opened with a tap on a video of the videos page: its quality and speed menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class VideoPlayerTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        AppSettings.setPlaybackSpeed(1f);
        server.stop();
    }

    /** The check mark beside a menu row's title. */
    private static ImageView check(View title) {
        ViewGroup row = (ViewGroup) title.getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ImageView) return (ImageView) row.getChildAt(i);
        return null;
    }

    @Test
    public void theChosenQualityAndSpeedAreChecked() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.video);
            shell.tap("Owl flight");
            ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class,
                    Shell.await(() -> shadowOf(shell.activity).getNextStartedActivity())).setup();
            View settings = player.get().findViewById(R.id.video_info_button);
            Shell.click(settings);
            Shell.click(shell.window("Quality"));
            Shell.click(shell.window("360p"));
            Shell.idle(500);
            Shell.click(settings);
            Shell.click(shell.window("Quality"));
            assertNotNull(check(shell.window("360p")).getDrawable());
            assertNull(check(shell.window("Auto")).getDrawable());
            Shell.click(shell.window("360p"));
            Shell.idle(500);
            Shell.click(settings);
            Shell.click(shell.window("Playback speed"));
            Shell.click(shell.window("1.5x"));
            assertEquals(1.5f, AppSettings.getPlaybackSpeed(), 0);
            player.pause().stop().destroy();
        }
    }
}
