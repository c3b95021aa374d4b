package unnamed;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** The bookmarks page, opened from the More tab, with the posts and pages that Anna bookmarked. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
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
    public void bookmarkedPostsAndPagesShowOnTheirTabs() throws Exception {
        new AddUserOrGroup(2).execSync();
        new AddUserOrGroup(-10).execSync();
        new AddPost(2, 2).execSync();
        try (Shell shell = new Shell().tab(4)) {
            // the More row that opens the bookmarks page (nav_music), under whatever title it has
            Menu menu = new MenuBuilder(shell.activity);
            new MenuInflater(shell.activity).inflate(R.menu.home_menu, menu);
            shell.tap(menu.findItem(R.id.nav_music).getTitle().toString());
            shell.tap("Bookmarked posts");
            shell.text("New bike!");
            shell.tap("Groups");
            shell.text("Birdwatchers");
            shell.tap("Users");
            shell.text("Boris Ivanov");
        }
    }
}
