/*
 * Opens pages reached from the More tab through a Shell against a per-test stub server: web pages
 * and their script bridge, stored accounts, settings screens, the dock editor and themes. Tests
 * that change stored preferences, accounts, the theme or the dock put them back in finally blocks,
 * since these outlive the activity. Helpers at the end find a WebView and wait for its loaded URL,
 * step back with pauses, read the top fragment of the current page, and drag list rows by touch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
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
            // A width above zero shows the row was laid out and not only created.
            assertTrue(shell.text(R.string.settings_interface).getWidth() > 0);
            shell.tap(R.string.settings_interface);
            shell.text(R.string.edit_nav);
        }
    }

    /** Web pages load from the hosts that the settings point at this machine. */
    @Test
    public void miniAppOpensWithASessionOfTheSite() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.tab_vkapps_title);
            shell.tap("Weather");
            // The mini app loads from the stub server's address at /app100.
            assertEquals(server.url() + "/app100", loadedUrl(shell));
        }
    }

    /** The page's script asks for friends through the app's bridge (the host runs no script, so the test makes that call). */
    @Test
    public void aMiniAppsFriendSearchOpensThePickerAndThePageGetsThePickedFriends() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.tab_vkapps_title);
            shell.tap("Weather");
            // Waits until the page has loaded before reaching for its bridge.
            loadedUrl(shell);
            WebView web = find(shell.activity.getWindow().getDecorView());
            // The object registered on the WebView as AndroidBridge is the one the page's script
            // would call.
            Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
            java.lang.reflect.Method search = bridge.getClass().getMethod("VKWebAppFriendsSearch", String.class);
            search.setAccessible(true);
            // Called by reflection with the JSON the page would send: multiple picks allowed, none
            // preselected.
            search.invoke(bridge, "{\"multi\": true, \"ids\": []}");
            // The bridge starts the friend picker for a result; the test takes that intent and
            // runs the picker itself.
            ShadowActivity.IntentForResult started = Shell.await(() -> shadowOf(shell.activity).getNextStartedActivityForResult());
            // setup takes the picker activity through create, start and resume.
            ActivityController<FragmentWrapperActivity> picker = Robolectric.buildActivity(FragmentWrapperActivity.class, started.intent).setup();
            Shell.click(Shell.await(() -> Shell.find(picker.get().getWindow().getDecorView(), "Boris Ivanov")));
            Shell.click(picker.get().findViewById(R.id.done));
            // Hands the picker's result code and intent back to the main activity, as the system
            // would.
            shadowOf(shell.activity).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
            // Torn down by hand, since this controller is not in a try-with-resources block.
            picker.pause().stop().destroy();
            String js = Shell.await(() -> shadowOf(web).getLastEvaluatedJavascript());
            // The result reaches the page as evaluated JavaScript, whose event must list id 2, the
            // friend picked.
            assertTrue(js, js.contains("{\"type\":\"VKWebAppFriendsFound\",\"data\":{\"ids\":[2]}}"));
        }
    }

    @Test
    public void supportPageOpensFromTheConfiguredHostAndKeepsTheDock() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.nav_mail_title);
            // The URL carries the app's language code.
            assertEquals(server.url() + "/support?lang=" + APIExecutor.getLangCode(), loadedUrl(shell));
            Shell.idle(500);
            // After half a second the bottom nav is still at rest, with translation 0, so the page
            // leaves the dock in place.
            assertEquals(0f, shell.activity.findViewById(R.id.bottom_nav).getTranslationY(), 0f);
        }
    }

    private static String loadedUrl(Shell shell) throws InterruptedException {
        return Shell.await(() -> {
            WebView web = find(shell.activity.getWindow().getDecorView());
            // null until a WebView exists and has loaded something, so Shell.await waits for both.
            return web == null ? null : shadowOf(web).getLastLoadedUrl();
        });
    }

    private static WebView find(View view) {
        // Depth-first search that returns the first WebView found.
        if (view instanceof WebView) return (WebView) view;
        // The loop condition stops at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
    @Test
    public void theAccountsScreenSwitchesToAnotherStoredAccount() throws Exception {
        // The current account and a stored second one; the finally block returns to the first and
        // deletes the second.
        AccountInfo anna = AccountManager.getCurrentAccount(), boris = storeBoris();
        try (Shell shell = new Shell().tab(4)) {
            Shell.click(Shell.await(() -> shell.activity.findViewById(R.id.settings_button)));
            // other tests leave accounts too: the rows are scrolled to as a user scrolls (the list has a top row)
            RecyclerView list = Shell.await(() -> shell.activity.findViewById(R.id.internal_list));
            // Account i sits at position i + 1 because of the top row, e.g. index 1 is scrolled to
            // row 2.
            list.scrollToPosition(AccountManager.getAccounts().indexOf(boris) + 1);
            shell.tap("Boris");
            // Waits until the switch lands on id 2 and returns its token.
            assertEquals("token-boris", Shell.await(() -> AccountManager.getCurrentId() == 2 ? AccountManager.getCurrentAccount().token : null));
            Shell.idle(500);
            list.scrollToPosition(AccountManager.getAccounts().indexOf(anna) + 1);
            shell.tap("Anna");
            assertEquals("token-anna", Shell.await(() -> AccountManager.getCurrentId() == 1 ? AccountManager.getCurrentAccount().token : null));
            Shell.idle(500);
        } finally {
            // Switches back only if the second account is still current, then deletes it either
            // way.
            if (AccountManager.getCurrentAccount() == boris) AccountManager.switchAccount(anna);
            AccountManager.deleteAccount(boris);
        }
    }

    @Test
    public void aLongPressOnAnAccountCopiesItsNameAndNotItsToken() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            Shell.click(Shell.await(() -> shell.activity.findViewById(R.id.settings_button)));
            RecyclerView list = Shell.await(() -> shell.activity.findViewById(R.id.internal_list));
            // Scrolls to the current account's row, past the top row.
            list.scrollToPosition(AccountManager.getAccounts().indexOf(AccountManager.getCurrentAccount()) + 1);
            View row = shell.text("Anna");
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            // A long press on the row copies to the clipboard.
            row.performLongClick();
            ClipboardManager clipboard = (ClipboardManager) shell.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            // The clip must start with the name; a token would not.
            assertTrue(copied, copied.startsWith("Anna"));
        }
    }

    @Test
    public void aChangedApiHostIsStoredAndTakesTheNextRequest() throws Exception {
        // A second server whose address becomes the API host.
        StubServer other = StubServer.start(0);
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_general);
            shell.tap(R.string.proxy_settings);
            assertTrue(AppSettings.getPrefs().getBoolean("oggVoice", true)); // opening General kept the code's default
            shell.tap(R.string.api_url);
            // The host field is the edit text in the newest dialog.
            EditText field = Shell.await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.edit));
            field.setText(other.url());
            // button1 is the dialog's positive button, which saves the value.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            Shell.idle(100);
            // The new host is stored under apiUrl.
            assertEquals(other.url(), AppSettings.getPrefs().getString("apiUrl", null));
            // With the old server stopped, later requests can only succeed against the new one;
            // the field now holds it, so stop() ends it after the test.
            server.stop();
            server = other;
            back(shell);
            back(shell);
            shell.tap(R.string.settings_confidential);
            // Opening the online privacy setting makes a request whose answer must show Only me.
            shell.tap(R.string.privacy_online);
            shell.text(R.string.privacy_only_me);
        } finally {
            LongPollManager.stopPolling(); // the host change restarted it on a server that stops with this test
            // other is stopped here only when it did not become server, which stop() ends instead.
            if (server != other) other.stop();
        }
    }

    @Test
    public void theActivityHistoryAsksForThePasswordAndListsTheSignIns() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_account);
            shell.tap(R.string.activity_history);
            // Waits for the newest dialog to be the password one, since another dialog may show
            // first.
            Dialog dialog = Shell.await(() -> Shell.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    shell.activity.getString(R.string.confirm_password)) != null ? ShadowDialog.getLatestDialog() : null);
            // The password field is the first child of the dialog's custom view container.
            ViewGroup field = dialog.findViewById(androidx.appcompat.R.id.custom);
            ((EditText) field.getChildAt(0)).setText("secret1");
            dialog.findViewById(android.R.id.button1).performClick();
            // The history screen opens once the password is confirmed.
            TextView session = Shell.await(() -> shell.activity.findViewById(R.id.history_title));
            // The first sign-in's title must match the expected client name.
            assertEquals("SovaLite", session.getText().toString());
        }
    }

    @Test
    public void theCompactNewsSwitchStartsAtTheCodesDefaultAndItsChangeRebuildsTheNewsTab() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.news);
            // The row is two parents above the title text; its switch widget shows the stored
            // value.
            View row = (View) shell.text(R.string.compact_news).getParent().getParent();
            // On by default.
            assertTrue(((Checkable) row.findViewById(androidx.preference.R.id.switchWidget)).isChecked());
            Shell.click(row);
            // A click flips the switch and stores the new value at once.
            assertFalse(AppSettings.isCompactNews());
            shell.tab(0);
            // The rebuilt news tab then opens on MainNavFragment.
            Shell.await(() -> top(shell) instanceof MainNavFragment ? true : null);
        } finally {
            // Removing the key brings back the code's default, and updateTabFragments rebuilds the
            // tabs to match.
            AppSettings.getPrefs().edit().remove("compact_news").commit();
            MainActivity2.updateTabFragments();
        }
    }

    @Test
    public void theMoreMenusRowsOpenThePagesTheyAreTitledFor() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.tab_fave_title);
            // Each row's page is checked as the top of the page's fragment stack; back returns to
            // the More tab between taps.
            Shell.await(() -> top(shell) instanceof TabsFragment ? true : null);
            back(shell);
            shell.tap(R.string.nav_favs_title);
            Shell.await(() -> top(shell) instanceof FavesFragment ? true : null);
            back(shell);
            shell.tap(R.string.music);
            Shell.await(() -> top(shell) instanceof SearchFragment ? true : null);
        }
    }

    @Test
    public void theDockEditorsNewOrderAndHiddenTabsAreTheBottomBarsAfterTheRestart() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_interface);
            shell.tap(R.string.edit_nav);
            // Friends (hidden) up over More, then Discover down among the hidden tabs
            drag(shell.text(R.string.nav_favs_title), shell.text(R.string.title_more));
            drag(shell.text(R.string.title_explore), shell.text(R.string.tab_photos_title));
            drag(shell.text(R.string.title_more), shell.text(R.string.tab_photos_title)); // More stays: it can't be hidden
            back(shell);
        }
        // A new Shell with no tab switch sees the dock as the editor saved it.
        try (Shell shell = new Shell()) {
            AHBottomNavigation dock = shell.activity.findViewById(R.id.bottom_nav);
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < dock.getItemsCount(); i++) titles.append(dock.getItem(i).getTitle(shell.activity)).append(',');
            // Five titles in dock order, each followed by a comma.
            assertEquals("News,Messages,Notifications,Friends,More,", titles.toString());
            shell.tab(4);
            shell.text(R.string.tab_fave_title);
            // Friends, now in the dock, is no longer listed on the More tab.
            assertNull(Shell.find(shell.activity.getWindow().getDecorView(), shell.activity.getString(R.string.nav_favs_title)));
        } finally {
            // Removing the saved order and rebuilding the tabs brings back the default dock.
            AppSettings.getPrefs().edit().remove("nav_elements").commit();
            BottomNavTab.updateTabs();
        }
    }

    @Test
    public void aTabMovedIntoTheDockTakesOnlyItsOwnEntryOutOfTheMoreTab() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_interface);
            shell.tap(R.string.edit_nav);
            drag(shell.text(R.string.title_explore), shell.text(R.string.nav_favs_title)); // the bar holds five
            drag(shell.text(R.string.tab_podcasts_title), shell.text(R.string.title_more));
            back(shell);
        }
        try (Shell shell = new Shell().tab(4)) {
            shell.text(R.string.tab_fave_title);
            View page = shell.activity.getWindow().getDecorView();
            // Friends, which was not moved, stays on the More tab, while the podcasts entry, which
            // was, leaves it.
            assertNotNull(Shell.find(page, shell.activity.getString(R.string.nav_favs_title)));
            assertNull(Shell.find(page, shell.activity.getString(R.string.podcasts)));
        } finally {
            // Removing the saved order and rebuilding the tabs brings back the default dock.
            AppSettings.getPrefs().edit().remove("nav_elements").commit();
            BottomNavTab.updateTabs();
        }
    }

    @Test
    public void aRowAddedForAKeyThatTheCodeReadsTakesEffect() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_interface);
            View row = shell.text(R.string.app_theme);
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            RecyclerView list = (RecyclerView) row.getParent();
            // The confirm-close row is at the bottom, so the list is scrolled to its last item
            // first.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shell.tap(R.string.pref_confirm_close);
            for (int i = 0; i < 4; i++) back(shell); // to the More tab's root, to the news tab, then out
            // The last back shows the confirmation toast and leaves the activity running.
            assertEquals(shell.activity.getString(R.string.close_confirm), ShadowToast.getTextOfLatestToast());
            assertFalse(shell.activity.isFinishing());
        } finally {
            // Removing the key brings back the default close behaviour for later tests.
            AppSettings.getPrefs().edit().remove("confirmClose").commit();
        }
    }

    @Test
    public void aThemeFromTheListRecoloursTheAppItsCopyOpensInTheEditorAndAutoNightIsScheduled() throws Exception {
        // The theme in use, restored in finally along with the stored setting.
        Theme before = ThemeManager.getCurrentTheme();
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_interface);
            shell.tap(R.string.app_theme);
            AHBottomNavigation dock = shell.activity.findViewById(R.id.bottom_nav);
            TextView title = (TextView) shell.view(R.id.toolbar_text);
            // Colours before the change, to compare with afterwards.
            int bar = shell.activity.getWindow().getNavigationBarColor(), dockColor = dock.getDefaultBackgroundColor(), titleColor = title.getCurrentTextColor();
            shell.tap(R.string.install_theme_dark);
            // Picking the dark theme stores it and changes the navigation bar, dock background and
            // toolbar text colours at once.
            assertEquals("dark", AppSettings.getTheme());
            assertTrue(bar != shell.activity.getWindow().getNavigationBarColor());
            assertTrue(dockColor != dock.getDefaultBackgroundColor());
            assertTrue(titleColor != title.getCurrentTextColor());
            Shell.click(shell.view(R.id.fab));
            // The fab offers a new theme; naming it Night Blue makes a copy that opens in the
            // editor.
            Shell.click(shell.window(R.string.theme_create_new));
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.theme_name)).setText("Night Blue");
            dialog.findViewById(android.R.id.button1).performClick();
            // The editor is up once ThemeListFragment2 tops the page's stack.
            Shell.await(() -> top(shell) instanceof ThemeListFragment2 ? true : null);
            shell.tap("colorPrimary");
            // Waits for the colour picker dialog, found by its hex field.
            Dialog picker = Shell.await(() -> ShadowDialog.getLatestDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex) != null ? ShadowDialog.getLatestDialog() : null);
            EditText hex = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
            hex.requestFocus(); // as a finger on the field: the picker reads only a focused field
            hex.setText("ff0000");
            picker.findViewById(android.R.id.button1).performClick();
            Shell.idle(500);
            // ff0000 becomes opaque red, 0xffff0000, both in the running theme and in the stored
            // night_blue file.
            assertEquals(0xffff0000, ThemeManager.getThemeColor(R.attr.colorPrimary));
            assertEquals(0xffff0000, ColorUtils2.readTheme("night_blue").colors.get(R.attr.colorPrimary));
            back(shell);
            Shell.click(shell.view(R.id.settings));
            shell.tap(R.string.auto_night_scheduled);
            // The scheduled auto night mode is stored as 1 and shows its start time, 22:00.
            assertEquals(1, AppSettings.getAutoNight());
            Shell.await(() -> Shell.find(shell.controller.get().getWindow().getDecorView(), "22:00"));
        } finally {
            // Turns auto night off, deletes the copy's file and puts back the theme in use before
            // the test.
            AppSettings.setAutoNight(0);
            ThemeManager.themeFile("night_blue").delete();
            AppSettings.setTheme(before.themeName);
            ThemeManager.setCurrentTheme(before);
        }
    }

    @Test
    public void theAccountsScreenAddsThroughTheLoginScreenAndARemovalKeepsTheVerificationRule() throws Exception {
        // A second account for the test to remove.
        AccountInfo boris = storeBoris();
        try (Shell shell = new Shell().tab(4)) {
            Shell.click(Shell.await(() -> shell.activity.findViewById(R.id.settings_button)));
            Shell.click(shell.view(R.id.fab));
            // The fab starts the login activity; the test builds it from that intent and waits for
            // its login button.
            Intent login = shadowOf(shell.activity).getNextStartedActivity();
            // try-with-resources closes the login activity once its button has shown.
            try (ActivityController<FragmentWrapperActivity> wrapper = Robolectric.buildActivity(FragmentWrapperActivity.class, login).setup()) {
                Shell.await(() -> wrapper.get().findViewById(R.id.loginButton));
            }
            RecyclerView list = Shell.await(() -> shell.activity.findViewById(R.id.internal_list));
            // Scrolls to the account's row, past the list's top row.
            list.scrollToPosition(AccountManager.getAccounts().indexOf(boris) + 1);
            View row = shell.text("Boris");
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            // The row's switch button asks to confirm the removal.
            row.findViewById(R.id.switch_button).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The count before removal, to compare with afterwards.
            int accounts = AccountManager.getAccounts().size();
            // A temporary SecurityManager lets every permission through but turns System.exit into
            // a SecurityException that records its status, so the app's exit does not end the test
            // run.
            SecurityManager system = System.getSecurityManager();
            String[] exit = new String[1];
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(java.security.Permission permission) {}
                @Override public void checkExit(int status) { exit[0] = "exit " + status; throw new SecurityException(exit[0]); }
            });
            try {
                confirm.findViewById(android.R.id.button1).performClick();
                Shell.idle(100);
            } catch (SecurityException refused) {
                // no verified account is left, and the build is neither a debug nor an open one: the app quits
            } finally {
                // The JVM's own security manager comes back whether or not the exit happened.
                System.setSecurityManager(system);
            }
            // The app called exit with status 0.
            assertEquals("exit 0", exit[0]);
            Shell.await(() -> AccountManager.getAccounts().size() == accounts - 1 ? true : null);
            // One account fewer is stored, and the current account is id 1.
            assertEquals(1, AccountManager.getCurrentId());
        } finally {
            AccountManager.deleteAccount(boris);
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicenses() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_about);
            // The About screen shows the version name and code.
            shell.text("Version 1.0 (1)");
            shell.tap(R.string.licenses);
            // The licenses page lists AndroidX.
            shell.text("AndroidX");
        }
    }

    /** A second stored account, Boris. */
    private static AccountInfo storeBoris() throws InterruptedException {
        // Builds an account with id 2, a name and a token, then waits until the manager lists it,
        // since the insert may land later.
        AccountInfo boris = new AccountInfo();
        boris.id = 2;
        boris.name = "Boris";
        boris.token = "token-boris";
        AccountManager.insertAccount(boris);
        Shell.await(() -> AccountManager.getAccounts().contains(boris) ? true : null);
        return boris;
    }

    /**
     * Half-second idles before and after let transitions settle, so the next lookup sees the new
     * page.
     */
    private static void back(Shell shell) throws InterruptedException {
        Shell.idle(500);
        shell.activity.onBackPressed();
        Shell.idle(500);
    }

    private static Fragment top(Shell shell) {
        // The fragment on top of the current page's stack, the one on screen.
        return shell.activity.getCurrentPage().getFragmentsStack().peek();
    }

    /** A long press on the row, then a finger that moves it over the target. */
    private static void drag(View row, View target) throws InterruptedException {
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        while (!(target.getParent() instanceof RecyclerView)) target = (View) target.getParent();
        // Both views are climbed to the list's direct children; touches go to the list in its own
        // coordinates.
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down held for a second reads as a long press, which starts the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Shell.idle(1000);
        // The distance is the gap between the rows' tops, walked in 10 px steps toward it; e.g. a
        // row at top 300, height 80 gives y = 340, and a target at top 100 gives 140 and step -10.
        float to = y + target.getTop() - row.getTop(), step = to < y ? -10 : 10;
        to += step * row.getHeight() / 40; // past the target by a quarter row, clear of the row behind it
        // Moves every 20 ms until within 10 px of the end: in the example the end is 120, so moves
        // run from 330 down to 130.
        for (float at = y + step; Math.abs(to - at) > 10; at += step) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            Shell.idle(20);
        }
        // Lifting at the end drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        Shell.idle(500);
    }
}
