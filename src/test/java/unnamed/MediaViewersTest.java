/*
 * Drives the photo viewer and the video player through Shell against a stub server, and checks
 * results both on screen (toasts, menu check marks, player state) and by asking the server again
 * through the app's own requests. Photo tests reach a viewer through openLastPhoto, which waits
 * for the top photos page and taps its last clickable image. Video tests tap a video, take the
 * intent it started and build VideoActivity from it by hand, so each test must pause, stop and
 * destroy that controller itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.video.VideoActivity;
import stubserver.StubServer;

/**
 * The viewers: photos, opened from a photos page with a tap on a photo (like, comments, delete one's own photo, save another's),
 * and the video player, opened with a tap on a video of the videos page (its quality and speed menus).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MediaViewersTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        // The speed test stores 1.5 in AppSettings, a shared setting; putting it back to 1 keeps
        // that value from reaching later tests.
        AppSettings.setPlaybackSpeed(1f);
        // The null check covers the failing-load test, which stops the server itself and clears
        // this field.
        if (server != null) server.stop();
    }

    /** Taps the last photo of the photos page on top (after its albums; another user's page holds it in a container). */
    private static void openLastPhoto(Shell shell) throws InterruptedException {
        shell.text(R.string.photos);
        // Polls until the top page, or a photos page nested in it, has a view holding a photo; a
        // null result keeps Shell.await polling, as the other awaits here rely on.
        Shell.click(Shell.await(() -> {
            List<Fragment> pages = shell.activity.getSupportFragmentManager().getFragments();
            // The last fragment in the activity's manager is taken as the page on top.
            Fragment page = pages.get(pages.size() - 1);
            // Another user's page holds the photos page as a child fragment; if there are several,
            // the last PhotosFragment child wins.
            for (Fragment child : page.getChildFragmentManager().getFragments())
                if (child instanceof PhotosFragment) page = child;
            return page instanceof PhotosFragment && page.getView() != null ? lastPhoto(page.getView()) : null;
        }));
    }

    /**
     * Depth-first walk that keeps overwriting found, so the result is the last shown, clickable
     * SimpleDraweeView in child order; a group's own match is replaced by any match among its
     * children, and null means there is none.
     */
    private static View lastPhoto(View view) {
        View found = view instanceof SimpleDraweeView && view.isShown() && view.hasOnClickListeners() ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = lastPhoto(((ViewGroup) view).getChildAt(i));
                if (inner != null) found = inner;
            }
        return found;
    }

    /**
     * Asks the server directly for an album's photos and turns any failure into an AssertionError,
     * so tests need not handle its checked exceptions.
     */
    private static int photoCount(int owner, int album) {
        try {
            return ((List<?>) new GetPhotosRequest(owner, album, 0, 100).execSync()).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLikedPhotoIsLiked() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.photos);
            openLastPhoto(shell);
            Shell.click(shell.view(R.id.likeButton));
            // Waits until the server reports photo 1_2 as liked; not-liked yields null, which
            // keeps polling instead of failing at once.
            Shell.await(() -> {
                try {
                    return new GetPhotosById(new String[]{"1_2"}).execSync().get(0).userLiked ? true : null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void aPhotosCommentsOpen() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.photos);
            openLastPhoto(shell);
            Shell.click(shell.view(R.id.commentButton));
            shell.text("Nice light");
        }
    }

    @Test
    public void oneOfMyPhotosIsDeleted() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.photos);
            openLastPhoto(shell);
            Shell.click(shell.view(R.id.shareButton));
            Shell.click(shell.window(R.string.delete));
            assertEquals(shell.activity.getString(R.string.saved), Shell.await(ShadowToast::getTextOfLatestToast));
            // it was Anna's only profile photo
            assertEquals(0, photoCount(1, -6));
        }
    }

    @Test
    public void anotherUsersPhotoIsSavedToMine() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.nav_favs_title);
            shell.tap("Boris Ivanov");
            shell.tap(R.string.photos);
            openLastPhoto(shell);
            Shell.click(shell.view(R.id.shareButton));
            Shell.click(shell.window(R.string.save));
            assertEquals(shell.activity.getString(R.string.report_sent), Shell.await(ShadowToast::getTextOfLatestToast));
            // The count comes from the server, so it shows the save reached it and not just that a
            // toast appeared.
            assertEquals(1, photoCount(1, -15));
        }
    }

    /** The check mark beside a menu row's title. */
    private static ImageView check(View title) {
        // Returns the first ImageView among the title's siblings, or null if the row has none; a
        // row counts as checked when that image has a drawable.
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
            // The tap only records an intent to start VideoActivity, which Robolectric does not
            // launch, so the test builds and sets up the activity from that intent.
            ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class,
                    Shell.await(() -> shadowOf(shell.activity).getNextStartedActivity())).setup();
            View settings = player.get().findViewById(R.id.video_info_button);
            Shell.click(settings);
            Shell.click(shell.window("Quality"));
            Shell.click(shell.window("360p"));
            // Lets the quality change and the menu's closing run before the menu is opened again.
            Shell.idle(500);
            Shell.click(settings);
            Shell.click(shell.window("Quality"));
            // After 360p is chosen, its row carries the check drawable and the Auto row does not.
            assertNotNull(check(shell.window("360p")).getDrawable());
            assertNull(check(shell.window("Auto")).getDrawable());
            Shell.click(shell.window("360p"));
            Shell.idle(500);
            Shell.click(settings);
            Shell.click(shell.window("Playback speed"));
            Shell.click(shell.window("1.5x"));
            // The chosen speed lands in AppSettings, which the after-step resets.
            assertEquals(1.5f, AppSettings.getPlaybackSpeed(), 0);
            player.pause().stop().destroy();
        }
    }

    /** A video that can't be loaded (the network is gone) shows an error and closes the player. */
    @Test
    public void aVideoThatFailsToLoadShowsAnErrorAndCloses() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.video);
            shell.tap("Owl flight");
            Intent video = Shell.await(() -> shadowOf(shell.activity).getNextStartedActivity());
            // The server is stopped after the intent is taken but before the player is built, so
            // the video cannot load; nulling the field keeps the after-step from stopping it
            // again.
            server.stop();
            server = null;
            ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
            // Waits for the player to finish itself; by then the error toast has been shown and is
            // read at once.
            Shell.await(() -> player.get().isFinishing() ? true : null);
            assertEquals(shell.activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            player.pause().stop().destroy();
        }
    }

    /** A player closed while its video is still on the way plays nothing when the video comes. */
    @Test
    public void aPlayerClosedBeforeItsVideoArrivesPlaysNothing() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.video);
            shell.tap("Owl flight");
            Intent video = Shell.await(() -> shadowOf(shell.activity).getNextStartedActivity());
            ActivityController<VideoActivity> player;
            synchronized (server) { // a slow network: the server answers once the player is closed
                player = Robolectric.buildActivity(VideoActivity.class, video).setup();
                Shell.click(player.get().findViewById(R.id.close_button));
            }
            Thread.sleep(1000); // the reply comes and is posted to the main looper, which runs it here
            Shell.idle(100);
            // Play-when-ready still off shows that the late reply did not start playback in the
            // closed player.
            assertFalse(((PlayerView) player.get().findViewById(R.id.player_view)).getPlayer().getPlayWhenReady());
            player.pause().stop().destroy();
        }
    }
}
