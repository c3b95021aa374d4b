/*
 * Opens user pages and group screens through the app's UI against a stub server that is started
 * before each test. Each test checks its result either on screen or by asking the server through
 * GetUsersRequest. page walks to Friends, optionally a tab, and a user's row, then waits until the
 * page's loading has settled. tapItem and tapSheetItem tap entries in the menus or sheets that
 * buttons show, and card finds the clickable story card. One test edits the stub server's private
 * state by reflection, adding a hundred groups before the UI reads them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.stories.StoriesDialog;
import ru.quavorio.sovalite.voip.CallManager;
import ru.quavorio.sovalite.voip.VoipCallActivity;
import ru.quavorio.sovalite.voip.VoipCallTest;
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
        // Waits until the message button has a click listener before the page is used.
        Shell.await(() -> more.hasOnClickListeners() ? true : null);
        // the page loads its wall's next page right after the first one (and the page's owner again): wait for both
        List<Fragment> pages = shell.activity.getSupportFragmentManager().getFragments();
        // The last fragment in the activity's manager is taken to be the user page that was just
        // opened.
        ProfileFragment profile = (ProfileFragment) pages.get(pages.size() - 1);
        // The counter grows only across 300 ms idles in which the page is not loading, and any
        // loading resets it to 0; for example, quiet, quiet, loading starts the count again, so
        // the loop ends only after three quiet idles in a row.
        for (int quiet = 0; quiet < 3; quiet = profile.isLoading() ? 0 : quiet + 1)
            Shell.idle(300);
        return shell;
    }

    /** Taps the button, then the item of the menu or sheet that it shows. */
    private static void tapItem(Shell shell, int button, String item) throws InterruptedException {
        Shell.click(shell.view(button));
        // The item is looked for in the window the button has just shown, not in the activity's
        // own views.
        Shell.click(shell.window(item));
    }

    /** Opens the page's action sheet until it offers this item (the page redraws once the server has answered), and taps it. */
    private static void tapSheetItem(Shell shell, int item) throws InterruptedException {
        String text = shell.activity.getString(item);
        View actions = shell.view(R.id.status_edit_button);
        // Each poll looks for the text in the latest showing dialog; if it is not there, any sheet
        // is dismissed and the actions button clicked again, so the sheet is reopened until a
        // redrawn page offers the item, and await hands the found view to click.
        Shell.click(Shell.await(() -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            View found = sheet != null && sheet.isShowing() ? Shell.find(sheet.getWindow().getDecorView(), text) : null;
            if (found == null) {
                if (sheet != null) sheet.dismiss();
                Shell.click(actions);
            }
            return found;
        }));
    }

    @SuppressWarnings("unchecked")
    private static UserProfile user(int id) {
        try {
            // Reads the user from the stub server with the friend_status field; any failure is
            // rethrown as an AssertionError, so callers need no checked-exception handling and the
            // test fails at once.
            return ((List<UserProfile>) new GetUsersRequest(id, "friend_status").execSync()).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bookmarkItemFollowsTheBookmark() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapSheetItem(shell, R.string.add_profile);
            // Polls the server until user 2 is a favorite; the wait after removing is inverted and
            // yields true only once the flag is false.
            Shell.await(() -> user(2).isFavorite ? true : null);
            tapSheetItem(shell, R.string.remove_profile);
            Shell.await(() -> user(2).isFavorite ? null : true);
        }
    }

    @Test
    public void acceptingARequestOnThePageSaysSoAndShowsAFriend() throws Exception {
        try (Shell shell = page("Requests", "Gleb Orlov")) {
            shell.tap(R.string.accept_request);
            // The latest toast's text must equal the request_accepted string.
            assertEquals(shell.activity.getString(R.string.request_accepted), Shell.await(ShadowToast::getTextOfLatestToast));
            shell.text(R.string.write_message);
            assertEquals(3, user(4).friendStatus);
        }
    }

    @Test
    public void aFriendWhoCanBeCalledIsCalledFromThePage() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapItem(shell, R.id.message_button, "Call");
            // The Call item only starts VoipCallActivity, so the test builds that activity itself
            // from the same intent.
            Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(VoipCallActivity.class.getName(), screen.getComponent().getClassName());
            // the call screen; Boris gets the invite through the libvoip stand-in, his answer comes by long poll
            ActivityController<VoipCallActivity> controller = Robolectric.buildActivity(VoipCallActivity.class, screen).setup();
            VoipCallActivity call = controller.get();
            Shell.await(() -> Shell.find(call.getWindow().getDecorView(), "Boris Ivanov"));
            // The invite must reach the server before an accept event is fed directly to
            // CallManager as the other side's answer.
            VoipCallTest.awaitVoipEvent(server, "invite");
            CallManager.getInstance().handleCallEvent("{\"type\":\"accept\"}");
            // The active layout shows only after the accept has been handled.
            Shell.await(() -> call.findViewById(R.id.active_layout).isShown() ? true : null);
            Shell.click(call.findViewById(R.id.end_call));
            // The end-call click must send a hangup to the server, after which the manager is no
            // longer in a call.
            VoipCallTest.awaitVoipEvent(server, "hangup");
            assertFalse(CallManager.getInstance().isInCall());
            Shell.await(() -> call.isFinishing() ? true : null);
            // The test built this activity, so it destroys it too.
            controller.destroy();
        }
    }

    @Test
    public void theFriendItemOfAFriendRemovesTheFriend() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            tapItem(shell, R.id.message_button, "Remove friend");
            // Yields null while user 2's friend status is still 3, and true once it has changed.
            Shell.await(() -> user(2).friendStatus == 3 ? null : true);
            // he stays a follower: his request can be accepted
            shell.text(R.string.accept_request);
        }
    }

    @Test
    public void noMutualFriendsShowNone() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            shell.tap(R.string.friend_title);
            shell.text("Anna Petrova");
            shell.tap("Mutual");
            // Searches the FavesFragment's child fragments for a MutualFriendsFragment that has
            // finished loading, so the absence check below cannot pass on a list that is still
            // empty only because it has not loaded yet.
            MutualFriendsFragment mutual = Shell.await(() -> {
                for (Fragment tabs : shell.activity.getSupportFragmentManager().getFragments())
                    if (tabs instanceof FavesFragment)
                        for (Fragment page : tabs.getChildFragmentManager().getFragments())
                            if (page instanceof MutualFriendsFragment && !((MutualFriendsFragment) page).isLoading()) return (MutualFriendsFragment) page;
                return null;
            });
            assertNull(Shell.find(mutual.getView(), "Anna Petrova"));
        }
    }

    @Test
    public void noSentFriendRequestsListNobody() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.nav_favs_title);
            shell.tap(R.string.requests_outgoing);
            // Only the FriendRequestsFragment titled requests_outgoing counts, and only once it
            // has a view and has finished loading, so the empty check cannot pass too early.
            FriendRequestsFragment sent = Shell.await(() -> {
                for (Fragment tabs : shell.activity.getSupportFragmentManager().getFragments())
                    if (tabs instanceof FavesFragment)
                        for (Fragment page : tabs.getChildFragmentManager().getFragments())
                            if (page instanceof FriendRequestsFragment && ((FriendRequestsFragment) page).getTitleRes() == R.string.requests_outgoing
                                    && page.getView() != null && !((FriendRequestsFragment) page).isLoading()) return (FriendRequestsFragment) page;
                return null;
            });
            assertNull(Shell.find(sent.getView(), "Anna Petrova"));
        }
    }

    @Test
    public void aGroupsTopicsListWithTheirAuthorsAndOpenWithTheirComments() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            Shell.click(shell.view(R.id.avatar));
            shell.tap("Communities");
            shell.tap("Birdwatchers");
            shell.tap("Topics");
            shell.text("Boris Ivanov");
            shell.tap("Where to watch");
            shell.text("By the lake at dawn");
        }
    }

    @Test
    public void aGroupAnnaAdministersBeyondHerFirstHundredGroupsIsInHerAdminGroups() throws Exception {
        // state is a private field of StubServer, read by reflection; synchronizing on the server
        // keeps this edit apart from any code that also synchronizes on the same object.
        Field state = StubServer.class.getDeclaredField("state");
        state.setAccessible(true);
        synchronized (server) { // she joins 99 groups of Boris's, then one of her own
            JSONArray groups = ((JSONObject) state.get(server)).getJSONArray("groups");
            // Adds ids 101 to 200: ids 101 to 199 are named Group 1 to Group 99 with admin 2, and
            // id 200 is Lake Walkers with admin 1; user 1 is a member of all of them.
            for (int i = 1; i <= 100; i++)
                groups.put(new JSONObject().put("id", 100 + i).put("name", i < 100 ? "Group " + i : "Lake Walkers")
                        .put("members", new JSONArray().put(1)).put("admins", new JSONArray().put(i < 100 ? 2 : 1)));
        }
        try (Shell shell = new Shell().tab(4)) {
            Shell.click(shell.view(R.id.avatar));
            shell.tap("Communities");
            shell.tap(R.string.my_admin_groups);
            shell.text("Lake Walkers");
        }
    }

    @Test
    public void aUsersStoryOpensFromTheirPage() throws Exception {
        try (Shell shell = page(null, "Boris Ivanov")) {
            // card yields null until the story card is shown and clickable, so the wait lasts
            // until it can be tapped.
            Shell.click(Shell.await(() -> card(shell.activity.getWindow().getDecorView())));
            Dialog story = Shell.await(ShadowDialog::getLatestDialog);
            assertTrue(story instanceof StoriesDialog && story.isShowing());
            // The dialog is left open for a second before Back, and the test then waits for it to
            // close.
            Shell.idle(1000);
            story.onBackPressed();
            Shell.await(() -> story.isShowing() ? null : true);
        }
    }

    /** The page's story card. */
    private static View card(View view) {
        // Searches depth-first and returns the first shown MaterialCardView with a click listener,
        // or null if there is none.
        if (view instanceof MaterialCardView && view.isShown() && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
