/*
 * Drives the app under Robolectric against one StubServer shared by every test of the class,
 * started in the first setUp and stopped after the class. Each setUp points the app's hosts at it
 * and runs reset, as each teardown does, which ends the activities StartApp.follow started and
 * clears stored accounts. Tests open MainActivity through follow, act on its views, and wait for
 * toasts, dialogs or accounts with await, which advances the main looper between polls.
 */
package ru.quavorio.sovalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Supplier;

import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;
import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.LoginFragment;

/** The app's start: the login screen and its replies from the server stand-in, and the shell with an account. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static StubServer server;
    /**
     * The activity that start() last reached, finished by reset so the next test begins afresh.
     */
    private Activity shown;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = StubServer.start(0);
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).putString("oauthUrl", server.url())
                .putString("vkuiHost", server.url()).putString("vkdesktop", server.url()).commit();
        // Resetting before each test also clears what an earlier test in this JVM left.
        reset();
    }

    /**
     * A fresh install: the accounts that a test in this JVM left in accounts.db (SVApp reads them on a thread of
     * its own at start) are deleted the app's way; the current one, a static, goes with them.
     */
    @After
    public void reset() throws Exception {
        // MainActivity keeps its page stacks for the process; leaving it drops them.
        if (shown != null && !shown.isFinishing()) shown.finish();
        shown = null;
        // Each controller is taken down in lifecycle order: pause, then stop, then destroy.
        for (ActivityController<? extends Activity> controller : StartApp.running) controller.pause().stop().destroy();
        StartApp.running.clear();
        // The current account is a private static, reached by reflection so that it can be set to
        // null.
        Field current = AccountManager.class.getDeclaredField("currentAccount");
        current.setAccessible(true);
        // The loop ends only after three passes in a row find no account and no current one; a
        // pass that finds either resets the count. Example: an account shows up on pass 1 (count
        // 0), then passes 2, 3 and 4 find nothing (counts 1, 2, 3) and the loop stops, leaving
        // time for accounts the app loads late.
        for (int clean = 0; clean < 3; ) {
            clean = AccountManager.getAccounts().isEmpty() && current.get(null) == null ? clean + 1 : 0;
            for (AccountInfo account : new ArrayList<>(AccountManager.getAccounts())) AccountManager.deleteAccount(account);
            // Waits until the deletions show in getAccounts, or fails at await's limit.
            await(() -> AccountManager.getAccounts().isEmpty() ? true : null);
            current.set(null, null);
            StartApp.runLooper(1);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    private Activity start() throws Exception {
        // Ten steps give each started activity about one second of looper.
        return shown = StartApp.follow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 10);
    }

    /** Types into the login screen's fields and clicks its login button; answers the toast that follows. */
    private static String login(Activity activity, String login, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginField)).setText(login);
        ((TextInputLayout) activity.findViewById(R.id.passwordField)).getEditText().setText(password);
        View button = activity.findViewById(R.id.loginButton);
        // The typed input must leave the login button enabled before it is clicked.
        assertTrue(button.isEnabled());
        button.performClick();
        // The answer is the latest toast's text, once a toast exists.
        return await(ShadowToast::getTextOfLatestToast);
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 100 times, each poll followed by 0.1 s of looper and 0.1 s of sleep, so
        // about 10 s of real time pass before the AssertionError.
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) return v;
            StartApp.runLooper(1);
        }
        throw new AssertionError("timed out");
    }

    private static boolean shows(View view, String text) {
        // contentEquals matches the characters whatever CharSequence holds them. A matching
        // TextView answers whether it is shown, and if it is not, the search goes on through later
        // children.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void startsToTheLoginScreen() throws Exception {
        Activity activity = start();
        assertTrue(activity instanceof FragmentWrapperActivity);
        assertTrue(((FragmentWrapperActivity) activity).currentFragment() instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.loginField).isShown());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        assertEquals("Error: Username or password is incorrect", login(start(), "anna@example.org", "wrong"));
    }

    /** A wrong password's reply that comes after the user left the login screen shows nothing and crashes nothing. */
    @Test
    public void failureReplyAfterLeavingShowsNothing() throws Exception {
        Activity activity = start();
        ((EditText) activity.findViewById(R.id.loginField)).setText("anna@example.org");
        ((TextInputLayout) activity.findViewById(R.id.passwordField)).getEditText().setText("wrong");
        activity.findViewById(R.id.loginButton).performClick();
        activity.finish();
        // The login activity's controller is the last one follow added; removing it here keeps
        // reset from destroying it a second time.
        StartApp.running.remove(StartApp.running.size() - 1).pause().stop().destroy();
        // Two seconds of looper give the late reply time to arrive.
        StartApp.runLooper(20);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captchaReplyShowsTheCaptchaStep() throws Exception {
        Activity activity = start();
        ((EditText) activity.findViewById(R.id.loginField)).setText("boris@example.org");
        ((TextInputLayout) activity.findViewById(R.id.passwordField)).getEditText().setText("secret2");
        activity.findViewById(R.id.loginButton).performClick();
        String title = activity.getString(R.string.captcha_title);
        // Waits for a showing dialog that has the captcha title anywhere among its views.
        Dialog dialog = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && shows(latest.getWindow().getDecorView(), title) ? latest : null;
        });
        assertNotNull(dialog);
    }

    @Test
    public void passwordLoginIsRefusedByTheGate() throws Exception {
        Activity activity = start();
        String error = login(activity, "anna@example.org", "secret1");
        assertTrue(error, error.startsWith("Error: "));
        // The error must differ from the wrong-password text, so these credentials get past that
        // check but still end in an error.
        assertNotEquals("Error: Username or password is incorrect", error);
        // After one more second, no account is stored and the login activity is still open.
        StartApp.runLooper(10);
        assertTrue(AccountManager.getAccounts().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void seededAccountUnlocksTheDrawerWhenItsSettingAsks() throws Exception {
        AppSettings.getPrefs().edit().putBoolean("drawer", true).commit();
        seed();
        Activity activity = start();
        // The drawer is found as the parent of the dialogs_sync view.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.dialogs_sync).getParent();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void seededAccountOpensTheShell() throws Exception {
        seed();
        Activity activity = start();
        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.bottom_nav).isShown());
        assertNotNull(((MainActivity) activity).currentFragment());
        // The first page must be the fragment class that mainTabFragments maps the
        // opening-fragment setting to.
        assertEquals(MainActivity2.mainTabFragments.get(AppSettings.getOpeningFragment()),
                ((MainActivity) activity).currentFragment().getClass());
    }

    /** The account of the server's user 1 with its seeded token, stored as the app stores a login. */
    private static void seed() throws Exception {
        AccountInfo anna = new AccountInfo();
        anna.id = 1;
        anna.name = "Anna Petrova";
        anna.token = "token-anna";
        anna.isActive = true;
        AccountManager.insertAccount(anna);
        // Waits until the app reports a current account before the test goes on.
        await(AccountManager::getCurrentAccount);
    }
}
