package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** Pages opened on top of a tab, as a user opens them from the shell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PagesTest {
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
    public void settingsOpensFromTheMoreTabAndItsRowsOpenTheirScreens() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            assertTrue(shell.text(R.string.settings_interface).getWidth() > 0);
            shell.tap(R.string.settings_interface);
            shell.text(R.string.edit_nav);
        }
    }
}
