package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** The photo viewer, opened from a photos page with a tap on a photo: like, delete one's own photo, save another's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PhotoViewerTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the last photo of the photos page on top (after its albums; another user's page holds it in a container). */
    private static void openLastPhoto(Shell shell) throws InterruptedException {
        shell.text(R.string.photos);
        Shell.click(Shell.await(() -> {
            List<Fragment> pages = shell.activity.getSupportFragmentManager().getFragments();
            Fragment page = pages.get(pages.size() - 1);
            for (Fragment child : page.getChildFragmentManager().getFragments())
                if (child instanceof PhotosFragment) page = child;
            return page instanceof PhotosFragment && page.getView() != null ? lastPhoto(page.getView()) : null;
        }));
    }

    private static View lastPhoto(View view) {
        View found = view instanceof SimpleDraweeView && view.isShown() && view.hasOnClickListeners() ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = lastPhoto(((ViewGroup) view).getChildAt(i));
                if (inner != null) found = inner;
            }
        return found;
    }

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
            assertEquals(1, photoCount(1, -15));
        }
    }
}
