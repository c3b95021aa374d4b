package ru.quavorio.sovalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    @Before
    public void setUp() throws Exception {
        if (server == null) server = StubServer.start(0);
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).putString("oauthUrl", server.url())
                .putString("vkuiHost", server.url()).putString("vkdesktop", server.url()).commit();
        await(() -> AccountManager.isReady ? true : null);
        // A fresh install: accounts left by other tests in this JVM are removed the app's way.
        for (AccountInfo account : new ArrayList<>(AccountManager.getAccounts())) AccountManager.deleteAccount(account);
        await(() -> AccountManager.getAccounts().isEmpty() ? true : null);
        if (AccountManager.getCurrentAccount() != null) AccountManager.switchAccount(null);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    private static Activity start() throws Exception {
        return StartApp.follow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 10);
    }

    /** Types into the login screen's fields and clicks its login button; answers the toast that follows. */
    private static String login(Activity activity, String login, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginField)).setText(login);
        ((TextInputLayout) activity.findViewById(R.id.passwordField)).getEditText().setText(password);
        View button = activity.findViewById(R.id.loginButton);
        assertTrue(button.isEnabled());
        button.performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) return v;
            StartApp.runLooper(1);
        }
        throw new AssertionError("timed out");
    }

    private static boolean shows(View view, String text) {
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

    @Test
    public void captchaReplyShowsTheCaptchaStep() throws Exception {
        Activity activity = start();
        ((EditText) activity.findViewById(R.id.loginField)).setText("boris@example.org");
        ((TextInputLayout) activity.findViewById(R.id.passwordField)).getEditText().setText("secret2");
        activity.findViewById(R.id.loginButton).performClick();
        String title = activity.getString(R.string.captcha_title);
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
        assertNotEquals("Error: Username or password is incorrect", error);
        StartApp.runLooper(10);
        assertTrue(AccountManager.getAccounts().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void seededAccountOpensTheShell() throws Exception {
        AccountInfo anna = new AccountInfo();
        anna.id = 1;
        anna.name = "Anna Petrova";
        anna.token = "token-anna";
        anna.isActive = true;
        AccountManager.insertAccount(anna);
        await(AccountManager::getCurrentAccount);
        Activity activity = start();
        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.bottom_nav).isShown());
        assertNotNull(((MainActivity) activity).currentFragment());
        assertEquals(MainActivity2.mainTabFragments.get(AppSettings.getOpeningFragment()),
                ((MainActivity) activity).currentFragment().getClass());
    }
}
