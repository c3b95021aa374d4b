package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The dialogs tab, as a user opens it from the bottom bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DialogsTest {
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
    public void theTabShowsTheConversations() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            assertNotNull(shell.text("Are you there?"));
            shell.text("Weekend trip");
        }
    }
}
