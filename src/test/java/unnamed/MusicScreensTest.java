package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** The music page's screens as a user opens them from the More tab (its "Search" entry opens the music page). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MusicScreensTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Shell openMusic() throws InterruptedException {
        Shell shell = new Shell().tab(4);
        shell.tap(R.string.ab_search);
        return shell;
    }

    /** The music page's toolbar buttons: search (left panel) and more (right panel) share one id. */
    private static View toolbarButton(Shell shell, int panel) throws InterruptedException {
        View toolbar = (View) shell.view(R.id.search_button).getParent().getParent();
        return ((ViewGroup) toolbar.findViewById(panel)).getChildAt(0);
    }

    @Test
    public void searchShowsTheMatchingTracksAndAnEmptyQueryClearsThem() throws Exception {
        try (Shell shell = openMusic()) {
            Shell.click(toolbarButton(shell, R.id.toolbar_left_panel));
            EditText query = (EditText) shell.view(R.id.search_edit);
            query.setText("quartet");
            View results = shell.view(R.id.search_results);
            Shell.await(() -> Shell.find(results, "Evening"));
            assertNotNull(Shell.find(results, "Morning"));
            query.setText("");
            Shell.idle(500);
            assertNull(Shell.find(results, "Morning"));
            // the clear button of an empty field closes the search
            Shell.click(shell.view(R.id.clear_button));
            Shell.idle(500);
            assertNull(Shell.last(shell.activity.getWindow().getDecorView(), R.id.search_edit));
        }
    }

    @Test
    public void popularOpensFromTheMenuWithItsTwoTabs() throws Exception {
        try (Shell shell = openMusic()) {
            Shell.click(toolbarButton(shell, R.id.toolbar_right_panel));
            Shell.click(shell.window(R.string.music_popular));
            ((View) shell.text(R.string.music_popular_tab_foreign).getParent()).performClick();
            shell.text("Morning");
        }
    }
}
