/*
 * Walks from bottom tab 4 through settings, privacy and the online-visibility page to its
 * exceptions picker, then plays the picker's part by hand. Robolectric only records an activity
 * started for a result, so the test builds a FragmentWrapperActivity from that intent, picks Boris
 * and returns the picker's result to the settings activity. Leaving the page must save the choice.
 * The test confirms it by reading the privacy settings back from the server until Boris's id, 2,
 * is among the excluded owners.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import stubserver.StubServer;

/** The friend picker, as the online-privacy page opens it for its exceptions: a picked friend is saved as one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FriendPickerTest {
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
    public void aPickedFriendBecomesAnException() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_confidential);
            shell.tap(R.string.privacy_online);
            shell.tap(R.string.privacy_excluded);
            // getNextStartedActivityForResult returns null until a start has been recorded, so the
            // wait holds until the page has launched the picker.
            ShadowActivity.IntentForResult started = Shell.await(() -> shadowOf(shell.activity).getNextStartedActivityForResult());
            ActivityController<FragmentWrapperActivity> picker = Robolectric.buildActivity(FragmentWrapperActivity.class, started.intent).setup();
            Shell.click(Shell.await(() -> Shell.find(picker.get().getWindow().getDecorView(), "Boris Ivanov")));
            Shell.click(picker.get().findViewById(R.id.done));
            // Tapping done must finish the picker; its result code and intent are then forwarded
            // to the waiting activity.
            assertTrue(picker.get().isFinishing());
            shadowOf(shell.activity).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
            // The picker goes through pause, stop and destroy, as a finished activity would.
            picker.pause().stop().destroy();
            // leaving the page saves it
            shell.activity.onBackPressed();
            Shell.await(() -> {
                try {
                    // Request failures are rethrown as AssertionError, since the lambda may not
                    // throw checked exceptions.
                    return ((AccountPrivacyRequest.PrivacySettings) new AccountPrivacyRequest().execSync()).excludedOwners.contains(2) ? true : null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
