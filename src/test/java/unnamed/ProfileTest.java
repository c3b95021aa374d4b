package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.voip.CallManager;
import ru.quavorio.sovalite.voip.VoipCallActivity;
import stubserver.StubServer;

/** A user's page, opened from the Friends list as a user opens it, and what its buttons and menus do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** More → Friends, then the tab and the row that holds this name. */
    private static Shell page(String tab, String name) throws InterruptedException {
        Shell shell = new Shell().tab(4);
        shell.tap(R.string.nav_favs_title);
        if (tab != null) shell.tap(tab);
        shell.tap(name);
        View more = shell.view(R.id.message_button);
        Shell.await(() -> more.hasOnClickListeners() ? true : null);
        return shell;
    }

    /** Taps the button, then the item of the menu or sheet that it shows. */
    private static void tapItem(Shell shell, int button, String item) throws InterruptedException {
        Shell.click(shell.view(button));
        Shell.click(shell.window(item));
    }

    @SuppressWarnings("unchecked")
    private static UserProfile user(int id) {
        try {
            return ((List<UserProfile>) new GetUsersRequest(id, "friend_status").execSync()).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bookmarkItemFollowsTheBookmark() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapItem(shell, R.id.status_edit_button, shell.activity.getString(R.string.add_profile));
            Shell.await(() -> user(2).isFavorite ? true : null);
            Shell.idle(500);
            tapItem(shell, R.id.status_edit_button, shell.activity.getString(R.string.remove_profile));
            Shell.await(() -> user(2).isFavorite ? null : true);
        }
    }

    @Test
    public void acceptingARequestOnThePageSaysSoAndShowsAFriend() throws Exception {
        try (Shell shell = page("Requests", "Gleb Orlov")) {
            shell.tap(R.string.accept_request);
            assertEquals(shell.activity.getString(R.string.request_accepted), Shell.await(ShadowToast::getTextOfLatestToast));
            shell.text(R.string.write_message);
            assertEquals(3, user(4).friendStatus);
        }
    }

    @Test
    public void aFriendWhoCanBeCalledIsCalledFromThePage() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapItem(shell, R.id.message_button, "Call");
            assertEquals(VoipCallActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            CallManager.getInstance().hangup();
        }
    }

    @Test
    public void theFriendItemOfAFriendRemovesTheFriend() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapItem(shell, R.id.message_button, "Remove friend");
            Shell.await(() -> user(2).friendStatus == 3 ? null : true);
            // he stays a follower: his request can be accepted
            shell.text(R.string.accept_request);
        }
    }
}
