/*
 * Opens two pages of the More tab through Shell against a stub server and checks their rows: a
 * gift row found by its message, whose image comes from the server's seed photo, and the photo
 * feed's item count and first image. rows waits until the page's list has laid out a first child
 * before its adapter is counted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** Pages of the More tab: Anna's gifts, and the photo feed of her friends and groups. */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The list of the page on top, once it holds rows. */
    private static RecyclerView rows(Shell shell) throws InterruptedException {
        // The list is looked up once on the page on top; the wait then polls that same list.
        RecyclerView list = (RecyclerView) shell.view(R.id.recycler);
        return Shell.await(() -> list.getChildCount() > 0 ? list : null);
    }

    private String image(View row, int id) {
        // The Drawee controller's text form is expected to contain the image's address, which is
        // how the tests tell where an image is loaded from.
        return ((SimpleDraweeView) row.findViewById(id)).getController().toString();
    }

    @Test
    public void giftsListTheReceivedGiftsWithTheirImagesAndMessages() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.gifts);
            // The message's parent is taken as the gift's row, where its image is looked up.
            View fromBoris = (View) shell.text("Happy birthday, Anna!").getParent();
            assertTrue(image(fromBoris, R.id.gift_image).contains(server.url() + "/files/seed-photo"));
            // Counts the adapter's items rather than laid-out children, so rows off screen count
            // too.
            assertEquals(2, rows(shell).getAdapter().getItemCount());
        }
    }

    @Test
    public void photoFeedShowsThePhotosOfFriendsAndGroups() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.nav_feed_photo_title);
            RecyclerView list = rows(shell);
            // Anna's two, Boris's album and profile photos, Vera's and the Birdwatchers' wall photos
            assertEquals(7, list.getAdapter().getItemCount());
            assertTrue(image(list.getChildAt(0), R.id.feed_photo_image).contains(server.url() + "/files/seed-photo"));
        }
    }
}
