package unnamed;

import static org.junit.Assert.assertEquals;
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
import ru.quavorio.sovalite.core.audio.PlayerService;
import stubserver.StubServer;

/** The music page's screens as a user opens them from the More tab. */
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
        shell.tap(R.string.music);
        return shell;
    }

    /** The first shown view with this id: the music page's own, not one of a page that it holds. */
    private static View first(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The music page's toolbar buttons: search (left panel) and more (right panel) share one id. */
    static View toolbarButton(Shell shell, int panel) throws InterruptedException {
        View toolbar = (View) Shell.await(() -> first(shell.activity.getWindow().getDecorView(), R.id.search_button)).getParent().getParent();
        return ((ViewGroup) toolbar.findViewById(panel)).getChildAt(0);
    }

    @Test
    public void searchShowsTheMatchingTracksAndAnEmptyQueryClearsThem() throws Exception {
        try (Shell shell = openMusic()) {
            Shell.click(toolbarButton(shell, R.id.toolbar_left_panel));
            EditText query = (EditText) Shell.await(() -> first(shell.activity.getWindow().getDecorView(), R.id.search_edit));
            query.setText("quartet");
            View results = first(shell.activity.getWindow().getDecorView(), R.id.search_results);
            Shell.await(() -> Shell.find(results, "Evening"));
            assertNotNull(Shell.find(results, "Morning"));
            query.setText("");
            Shell.idle(500);
            assertNull(Shell.find(results, "Morning"));
            // the clear button of an empty field closes the search
            Shell.click(first(shell.activity.getWindow().getDecorView(), R.id.clear_button));
            Shell.idle(500);
            assertNull(first(shell.activity.getWindow().getDecorView(), R.id.search_edit));
        }
    }

    @Test
    public void popularOpensFromTheMenuWithItsTwoTabs() throws Exception {
        try (Shell shell = openMusic()) {
            Shell.click(toolbarButton(shell, R.id.toolbar_right_panel));
            // the menu is up (the catalog page behind it has a "Popular" section of its own)
            shell.window(R.string.upload_track);
            Shell.click(shell.window(R.string.music_popular));
            ((View) shell.text(R.string.music_popular_tab_foreign).getParent()).performClick();
            shell.text("Morning");
        }
    }

    /** Anna's tracks as the server has them. */
    private static String myMusic() {
        StringBuilder titles = new StringBuilder();
        try {
            for (Audio track : new AudioListRequest(1, 0, 100).execSync()) titles.append(track.title).append(';');
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles.toString();
    }

    /** The "more" button of the shown track row with this title (the player may show the title too), waited for. */
    static View moreOf(View root, String title) throws InterruptedException {
        return Shell.await(() -> more(root, title));
    }

    /** The innermost clickable view that holds both the title and a "more" button: the row. */
    private static View more(View view, String title) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = more(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        if (view.hasOnClickListeners() && view.findViewById(R.id.more) != null && Shell.find(view, title) != null)
            return view.findViewById(R.id.more);
        return null;
    }

    @Test
    public void theTrackSheetRemovesOnesOwnTrackAndAddsAnothersOnTheServer() throws Exception {
        // a new app process plays nothing yet (an earlier test may have left River playing, which the sheet hands to the player)
        Shell.player();
        try (Shell shell = openMusic()) {
            Shell.click(moreOf(shell.activity.getWindow().getDecorView(), "River"));
            Shell.click(shell.window(R.string.remove_track));
            Shell.click(shell.window(android.R.string.yes));
            Shell.await(() -> myMusic().contains("River") ? null : true);
            // another's track, found by a search
            Shell.click(toolbarButton(shell, R.id.toolbar_left_panel));
            ((EditText) Shell.await(() -> first(shell.activity.getWindow().getDecorView(), R.id.search_edit))).setText("morning");
            View results = first(shell.activity.getWindow().getDecorView(), R.id.search_results);
            Shell.click(moreOf(results, "Morning"));
            Shell.click(shell.window(R.string.add_track));
            Shell.await(() -> myMusic().contains("Morning") ? true : null);
            // and the sheet has put it into my music's list (nothing is left on its way to the next test)
            Shell.await(() -> PlaylistFeedFragment.tracks.isEmpty() ? null : "Morning".equals(PlaylistFeedFragment.tracks.get(0).title) ? true : null);
        }
    }

    @Test
    @Config(shadows = MediaSystem.Speaker.class) // a track plays in real time: the host's would end at once and the queue move on
    public void aPlaylistListsItsTracksAndItsButtonsPlayThem() throws Exception {
        PlayerService service = Shell.player();
        try (Shell shell = openMusic()) {
            shell.tap("Calm");
            // Morning is another's track, which only the playlist holds
            View list = (View) shell.view(R.id.playAllButton).getParent().getParent().getParent();
            View morning = Shell.await(() -> Shell.find(list, "Morning"));
            Shell.click(shell.view(R.id.playAllButton));
            Shell.await(() -> service.getCurrentTrack() != null && "River".equals(service.getCurrentTrack().title) ? true : null);
            assertEquals(3, service.getQueue().size());
            Shell.click(morning);
            Shell.await(() -> "Morning".equals(service.getCurrentTrack().title) ? true : null);
            // shuffled, the playlist plays anew from the first track of its new order
            Shell.click(shell.view(R.id.shuffleButton));
            Shell.await(() -> service.getQueue().indexOf(service.getCurrentTrack()) == 0 ? true : null);
        }
    }
}
