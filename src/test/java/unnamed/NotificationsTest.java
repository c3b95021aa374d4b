/*
 * Opens the notifications tab, tab 3, through a Shell against a stub server started for each test,
 * and checks that tapping a notification opens its post and that hiding one removes it while
 * another stays.
 */
package unnamed;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** The notifications tab: who did what, a notification opened and one hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotificationsTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aNotificationOpensWhatItIsAbout() throws Exception {
        try (Shell shell = new Shell().tab(3)) {
            // The comment notification leads to the post it is about, whose text must then show.
            shell.tap("Boris Ivanov commented on your post: Beautiful!");
            shell.text("First day of spring");
        }
    }

    @Test
    public void aHiddenNotificationLeavesTheList() throws Exception {
        try (Shell shell = new Shell().tab(3)) {
            View row = shell.text("Vera Smirnova liked your post");
            while (!row.isLongClickable() || !row.hasOnClickListeners()) row = (View) row.getParent();
            row.performLongClick();
            Shell.click(shell.window("Hide"));
            // The one-second idle lets the confirmation window appear before OK is clicked.
            Shell.idle(1000);
            Shell.click(shell.window(R.string.ok));
            // The whole decor view is searched, so the hidden notification must be gone from the
            // screen.
            View list = shell.activity.getWindow().getDecorView();
            Shell.await(() -> Shell.find(list, "Vera Smirnova liked your post") == null ? true : null);
            // Another notification of the same kind stays.
            shell.text("Boris Ivanov liked your post");
        }
    }
}
