/*
 * Drives the app's dialogs tab against a StubServer that each test starts through StubSession and
 * stops afterwards. Tests change server state with ApiRequest calls made under another account's
 * token, then read the result off the screen through Shell. The long poll is stopped before and
 * after every test, because its state lives in static LongPollManager calls and would otherwise
 * carry from one test into the next. The helpers here supply what a real device adds: frames for
 * scrolling and animation ends, touch drags and long presses. Server-side checks poll conversation
 * through awaitServer until the expected field shows up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiRequest;
import stubserver.StubServer;

/** The dialogs tab, as a user opens it from the bottom bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DialogsTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        LongPollManager.stopLongPoll(true); // a new app process: no long poll left running by an earlier test
        server = StubSession.start();
    }

    @After
    public void stop() {
        // Puts AppSettings' unread-dialogs setting back to false so no test inherits another
        // test's value.
        AppSettings.setUnreadDialogs(false);
        LongPollManager.stopLongPoll(true);
        server.stop();
    }

    /**
     * Reads one conversation as the server now holds it, through messages.getConversationsById. It
     * returns items[0], so an empty items array fails with a JSONException instead of giving null.
     */
    static JSONObject conversation(int peer) throws Exception {
        JSONObject c = new ApiRequest<JSONObject>("messages.getConversationsById").param("peer_ids", peer).execSync();
        return c.getJSONArray("items").getJSONObject(0);
    }

    /**
     * Adapts a Callable, which may throw the checked exceptions of execSync or org.json, to the
     * lambda Shell.await takes, rethrowing any of them wrapped in a RuntimeException. As in the
     * other waits here, value returns null while the server doesn't yet show the change.
     */
    static <T> T awaitServer(java.util.concurrent.Callable<T> value) throws InterruptedException {
        return Shell.await(() -> {
            try {
                return value.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** What the host's frames would do for this view (it draws none): its scroll runs and its children's animations end. */
    static void frames(View view) throws Exception {
        // Twenty rounds of computeScroll, each followed by Shell.idle(60), let a scroller run its
        // course in steps, as successive frames would.
        for (int i = 0; i < 20; i++) {
            view.computeScroll();
            Shell.idle(60);
        }
        // onAnimationEnd is protected in View, so it is reached by reflection and made accessible
        // first; only direct children get the call, not their descendants.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) // the host ran them without the end call that a frame makes
            end.invoke(((android.view.ViewGroup) view).getChildAt(i));
    }

    /** Drags a finger down the list, as pull-to-refresh takes it. */
    static void pull(View view) throws Exception {
        // Every event shares downTime t, and each move's event time is t plus its y, so the drag
        // keeps a steady pace.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The moves run from y 110 up to 870 in steps of 40, twenty events in all; the finger
        // lifts at 900 after 1000 ms, an 800-pixel drag from the start at 100.
        for (int y = 110; y <= 900; y += 40)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // frames then runs the layout's scroll and its children's animation ends, as a real
        // release would be followed.
        frames(view);
    }

    /** Holds a finger on the row that shows this text. */
    static void longPress(Shell shell, String text) throws InterruptedException {
        // Climbs from the text's view to the nearest long-clickable ancestor, the row whose long
        // press opens its actions, and long-clicks that.
        View view = shell.window(text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
    }

    @Test
    public void theTabShowsTheConversationsWithUnreadCounts() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            // The unread badge sits somewhere above the text's view, so the loop climbs parents
            // until one contains R.id.unread_counter; the row for Are you there? must show a count
            // of 1.
            View row = (View) shell.window("Are you there?").getParent();
            while (row.findViewById(R.id.unread_counter) == null) row = (View) row.getParent();
            assertEquals("1", ((TextView) row.findViewById(R.id.unread_counter)).getText().toString());
            // Each window lookup expects its text on screen, so the other two conversations must
            // be listed too.
            shell.window("Weekend trip");
            shell.window("Hi Boris");
        }
    }

    @Test
    public void pullToRefreshBringsAMessageSentMeanwhile() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            // Waits for the list to be shown before the poll is stopped and the network cut.
            shell.window("Hi Boris");
            // offline for the long poll, which neither starts again nor brings the message itself
            LongPollManager.stopLongPoll(true);
            org.robolectric.Shadows.shadowOf(shell.activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            // Boris sends Anna, peer 1, a message with his own token, so only a fresh fetch can
            // bring it into the list.
            new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("message", "Bike ride?")
                    .param("random_id", 11).param("access_token", "token-boris").execSync();
            // The drag on dialogs_refresh_layout starts its refresh, and the new text must then
            // appear in the list.
            pull(shell.activity.findViewById(R.id.dialogs_refresh_layout));
            shell.window("Bike ride?");
        }
    }

    @Test
    public void aChatRenamedWithADollarSignShowsTheRenameInTheList() throws Exception {
        // Boris renames chat 1 before the tab opens, with a $ in the title; the list's service
        // line must show the title exactly as sent, dollar sign included.
        new ApiRequest<Integer>("messages.editChat").param("chat_id", 1).param("title", "Trip for $5")
                .param("access_token", "token-boris").execSync();
        try (Shell shell = new Shell().tab(2)) {
            shell.window("Boris Ivanov renamed the chat to «Trip for $5»");
        }
    }

    @Test
    public void messagesMissedWhileOfflineCountOnceAndRaiseNoNotificationAfterTheReconnect() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            ChatTest.open(shell, "Hi Boris"); // the chat stays open during the loss
            // Waits for the poll to be running, then lets it settle before the network drops.
            Shell.await(() -> LongPollManager.hasPollStarted() ? true : null);
            Shell.idle(1000);
            android.net.ConnectivityManager network = shell.activity.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkInfo connected = network.getActiveNetworkInfo();
            // Removing the active network and broadcasting CONNECTIVITY_ACTION is how the app
            // learns of the loss; the next wait holds until the poll has stopped.
            shadowOf(network).setActiveNetworkInfo(null);
            shell.activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            Shell.await(() -> LongPollManager.hasPollStarted() ? null : true);
            // text.hashCode() gives each of the four messages its own random_id.
            for (String text : new String[]{"One missed", "Two missed", "Train moved", "Train moved again"}) // to Anna, then to the Weekend trip chat
                new ApiRequest<Integer>("messages.send").param("peer_id", text.startsWith("Train") ? 2000000001 : 1).param("message", text)
                        .param("random_id", text.hashCode()).param("access_token", "token-boris").execSync();
            Shell.idle(1000);
            // Restoring the NetworkInfo saved earlier and broadcasting again is the reconnect.
            shadowOf(network).setActiveNetworkInfo(connected);
            shell.activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            Shell.await(() -> LongPollManager.hasPollStarted() ? true : null); // after the missed history
            Shell.idle(2000);
            // The chat with Boris, open the whole time, must now show both messages sent to it
            // while offline.
            shell.window("One missed");
            shell.window("Two missed");
            // Back on the list, the chat row's last line must be the later Train message.
            shell.activity.onBackPressed();
            Shell.idle(1000);
            View row = (View) shell.window("Boris I: Train moved again").getParent();
            while (row.findViewById(R.id.unread_counter) == null) row = (View) row.getParent();
            // Two messages went to the chat, so a badge of 2 means each was counted once although
            // the poll was down when they came.
            assertEquals("2", ((TextView) row.findViewById(R.id.unread_counter)).getText().toString());
            // No notification may have been posted for the missed messages.
            assertTrue(shadowOf(shell.activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void theConnectingStripLeavesOnceTheLongPollHasStarted() throws Exception {
        try (Shell shell = new Shell()) {
            // The strip is looked up again on each try, so the wait ends once
            // R.id.status_bar_alert is gone from the activity.
            Shell.await(() -> LongPollManager.hasPollStarted() ? true : null);
            Shell.await(() -> shell.activity.findViewById(R.id.status_bar_alert) == null ? true : null);
        }
    }

    @Test
    public void theMessagesLinkOpensTheDialogsList() throws Exception {
        try (Shell shell = new Shell()) {
            // Delivers a view intent for the messages link to the running activity through the
            // controller's newIntent; the dialogs list must open.
            shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im")));
            shell.window("Hi Boris");
        }
    }

    @Test
    public void theUnreadFilterListsOnlyUnreadDialogs() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            shell.window("Hi Boris");
            // Tapping the title opens the filter choices; the unread one must drop the read Hi
            // Boris row and keep Are you there?, which has an unread message.
            Shell.click(shell.activity.findViewById(R.id.dialogs_title));
            Shell.click(shell.window(R.string.dialogs_filter_unread));
            Shell.await(() -> Shell.find(shell.activity.getWindow().getDecorView(), "Hi Boris") == null ? true : null);
            shell.window("Are you there?");
        }
    }

    @Test
    public void searchFindsDialogsAndMessages() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            // toggleSearch may not exist at once, so its lookup is awaited before the click.
            Shell.click(Shell.await(() -> shell.activity.findViewById(R.id.toggleSearch)));
            EditText search = shell.activity.findViewById(R.id.dialogs_search_edit);
            View results = shell.activity.findViewById(R.id.dialogs_search_pager);
            search.setText("Vera");
            Shell.await(() -> Shell.find(results, "Vera Smirnova"));
            search.setText(""); // erased, as a user deletes the query
            // A query of nine matches a message in the Weekend trip chat; after the messages page
            // is chosen, frames lets the result pager's scroll finish.
            search.setText("nine");
            ((View) shell.window(R.string.messages).getParent()).performClick(); // the tab (clickable, with no listener)
            frames(results);
            Shell.click(Shell.await(() -> Shell.find(results, "Boris I: Train at nine")));
            ChatTest.open(shell, "Weekend trip");
            shell.activity.onBackPressed();
            search.setText("");
            // After clearing, a query that matches nothing is typed; after 1500 of idle neither
            // earlier result may remain in the pager.
            search.setText("Zed");
            Shell.idle(1500);
            assertNull(Shell.find(results, "Boris I: Train at nine"));
            assertNull(Shell.find(results, "Vera Smirnova"));
        }
    }

    @Test
    public void longPressActionsReachTheServer() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            // Each long press reopens the row's actions; each action is checked on the server for
            // conversation 3, the Are you there? peer, and the delete for conversation 2.
            longPress(shell, "Are you there?");
            Shell.click(shell.window(R.string.mark_pinned));
            // Pinning is kept in AppSettings, whose pinned string must come to contain 3.
            Shell.await(() -> AppSettings.getPinnedPost().contains("3") ? true : null);

            longPress(shell, "Are you there?");
            Shell.click(shell.window(R.string.disable_notify));
            // Turning notifications off shows up as push_settings on the server's conversation.
            awaitServer(() -> conversation(3).has("push_settings") ? true : null);

            longPress(shell, "Are you there?");
            Shell.click(shell.window(R.string.mark_as_read));
            awaitServer(() -> conversation(3).getInt("unread_count") == 0 ? true : null);

            longPress(shell, "Hi Boris");
            Shell.click(shell.window(R.string.delete));
            Shell.click(shell.window(android.R.string.ok));
            // Deleting the Hi Boris dialog, confirmed with OK, leaves conversation 2 with
            // last_message_id 0.
            awaitServer(() -> conversation(2).getInt("last_message_id") == 0 ? true : null);
        } finally {
            // Runs whether or not an assertion failed, so the pinned setting doesn't carry into
            // later tests.
            AppSettings.setPinnedPost("");
        }
    }

    @Test
    public void aDialogIsExportedFromItsSheet() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            ChatTest.open(shell, "Are you there?");
            shell.activity.onBackPressed();
            longPress(shell, "Are you there?");
            // The row's recent actions lead to the export choice, and picking txt writes the file.
            Shell.click(shell.window(R.string.recent_actions));
            Shell.click(shell.window(R.string.get_messages));
            Shell.click(shell.window("txt"));
            // listFiles returns null while the folder doesn't exist, which keeps the wait going
            // until the export has made it.
            File folder = new File(Environment.getExternalStorageDirectory(), "Sova Lite/exportedMessages");
            File[] files = Shell.await(() -> folder.listFiles());
            // The file name starts with the peer's name, Vera Smirnova, and _export_.
            assertTrue(files[0].getName().startsWith("Vera Smirnova_export_"));
        }
    }

    @Test
    public void aChatIsJoinedFromItsInviteLink() throws Exception {
        // Boris makes a chat with user 3 and asks for its invite link; the chat's peer id is
        // 2000000000 plus the chat number returned.
        int chat = new ApiRequest<Integer>("messages.createChat").param("user_ids", "3").param("title", "Bike club")
                .param("access_token", "token-boris").execSync();
        String link = new ApiRequest<JSONObject>("messages.getInviteLink").param("peer_id", 2000000000 + chat)
                .param("access_token", "token-boris").execSync().getString("link");
        try (Shell shell = new Shell().tab(2)) {
            // Opening the link as a view intent shows the chat's sheet with its title and a join
            // button.
            shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            shell.window("Bike club");
            Shell.click(shell.window(R.string.join_chat));
            // After joining, the server's chat_settings state for that peer must read in.
            awaitServer(() -> "in".equals(conversation(2000000000 + chat).getJSONObject("chat_settings").getString("state")) ? true : null);
            shell.view(R.id.write_bar_input); // then the sheet opens the joined chat
        }
    }

    @Test
    public void aNewChatIsMadeWithThePickedFriends() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            // The + button starts a new chat, and its add-member entry starts the friend picker
            // for a result.
            Shell.click(shell.window("+"));
            Shell.click(shell.window(R.string.add_member));
            // Robolectric records the started activity instead of running it, so the test builds
            // it from the captured intent, picks Vera, taps done and hands its result code and
            // intent back through receiveResult.
            ShadowActivity.IntentForResult picker = shadowOf(shell.activity).getNextStartedActivityForResult();
            ActivityController<FragmentWrapperActivity> selector = Robolectric.buildActivity(FragmentWrapperActivity.class, picker.intent).setup();
            View vera = Shell.await(() -> Shell.find(selector.get().getWindow().getDecorView(), "Vera Smirnova"));
            Shell.click(vera);
            selector.get().findViewById(R.id.done).performClick();
            shadowOf(shell.activity).receiveResult(picker.intent, shadowOf(selector.get()).getResultCode(), shadowOf(selector.get()).getResultIntent());
            selector.destroy();
            shell.window("Vera Smirnova"); // the picked friend listed in the new chat
            View page = shell.view(R.id.recycler);
            // The chat title field is the first EditText in the page's recycler, awaited until the
            // page has one.
            EditText title = Shell.await(() -> ChatTest.first(page, EditText.class));
            title.setText("Birthday");
            // The fab creates the chat, after which its title must be on screen.
            Shell.click(shell.view(R.id.fab));
            shell.window("Birthday");
            // Takes the first conversation the server lists (count 1) and waits until its chat
            // title is Birthday.
            JSONObject made = awaitServer(() -> {
                JSONObject c = new ApiRequest<JSONObject>("messages.getConversations").param("count", 1).execSync().getJSONArray("items").getJSONObject(0);
                return c.getJSONObject("conversation").getJSONObject("chat_settings").getString("title").equals("Birthday") ? c : null;
            });
            // The new chat's active members must be the signed-in user 1 and the picked Vera, 3.
            assertEquals("[1,3]", made.getJSONObject("conversation").getJSONObject("chat_settings").getJSONArray("active_ids").toString());
        }
    }
}
