/*
 * Runs scripts through SovaScriptService2, SovaScriptDBHelper and SVApp's start-up loader, and
 * checks their state changes and per-script storage. The scripts execute on their own thread, so
 * each test polls with await, which pumps the main looper until the database or the script's state
 * shows the expected result. The tests cover timers and storage, the foreground notification, the
 * pause before a stopped script can start again, error handling, an API call made with the current
 * account's token, and start-up of the scripts listed in the settings.
 */
package ru.quavorio.sovalite.sovascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;
import unnamed.AccountInfo;
import unnamed.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class SovaScriptTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The script screen's way: the service saves the script, a row tap starts it, the stop button ends it. */
    @Test
    public void savedScriptRunsWithTimersAndStorageThenStops() {
        SovaScriptService2 service = Robolectric.buildService(SovaScriptService2.class).create().startCommand(0, 1).get();
        // Three statements: store greeting, create a timer and cancel it at once (so cancelled
        // must stay unset), then after 10 ms read greeting and store it with "!" appended as
        // later.
        service.createScript("greet.js", "Storage.set('greeting', 'hi');"
                + "clearTimeout(setTimeout(function () { Storage.set('cancelled', 'no'); }, 5));"
                + "setTimeout(function () { Storage.set('later', Storage.get('greeting') + '!'); }, 10);");
        // The newly created script is taken from index 0 of the service's live list.
        SovaScript script = service.getLiveScripts().getValue().get(0);

        script.start();
        // later only becomes "hi!" once the timer has run after the synchronous Storage.set, which
        // shows the order and that storage is shared between both parts.
        await(() -> "hi!".equals(SovaScriptDBHelper.getInstance(context).storageGet(script.id(), "later")));
        // After its last timer has fired the script still counts as RUNNING, and only stop ends
        // it.
        assertEquals(SovaScript.State.RUNNING, script.getState());
        assertNull(SovaScriptDBHelper.getInstance(context).storageGet(script.id(), "cancelled"));
        // While a script runs, the service keeps a foreground notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped());
        // Deleting a running script is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.deleteScript(script));

        script.stop();
        await(() -> script.getState() == SovaScript.State.FINISHED_SUCCESSFULLY);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Right after it finishes the script cannot start again; moving the main looper's clock
        // forward 2 s allows it.
        assertFalse(script.canStart());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(script.canStart());

        // deleting it drops its storage too
        service.deleteScript(script);
        assertFalse(service.getLiveScripts().getValue().contains(script));
        // After the delete, the script's id reads no stored keys.
        assertNull(SovaScriptDBHelper.getInstance(context).storageGet(script.id(), "greeting"));
    }

    @Test
    public void scriptErrorEndsInErrorState() {
        SovaScriptService2 service = Robolectric.buildService(SovaScriptService2.class).create().startCommand(0, 1).get();
        service.createScript("broken.js", "Storage.set('before', 'yes'); noSuchFunction();");
        SovaScript script = service.getLiveScripts().getValue().get(0);

        script.start();
        await(() -> script.getState() == SovaScript.State.FINISHED_WITH_ERROR);
        // The value stored before the failing call stays, so storage writes are not undone when
        // the script ends with an error.
        assertEquals("yes", SovaScriptDBHelper.getInstance(context).storageGet(script.id(), "before"));
    }

    /** Vk.call runs an API method with the current account's token and hands the reply to the script. */
    @Test
    public void scriptCallsTheApi() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // commit makes the API URL take effect before the account is inserted and the script
            // calls the server.
            AppSettings.getPrefs().edit().putString("apiUrl", server.url()).commit();
            AccountInfo anna = new AccountInfo();
            anna.id = 1;
            anna.token = "token-anna";
            anna.isActive = true;
            AccountManager.insertAccount(anna);
            await(() -> AccountManager.getCurrentAccount() != null);
            // The script is created through the database helper alone, with no service, and
            // started directly.
            SovaScript script = SovaScriptDBHelper.getInstance(context).createScript("api.js",
                    "Vk.call('users.get', {user_ids: 2}, function (r) { Storage.set('name', r.json()[0].first_name); });");

            script.start();
            await(() -> "Boris".equals(SovaScriptDBHelper.getInstance(context).storageGet(script.id(), "name")));
            script.stop();
        } finally {
            server.stop();
            // the next test starts with no account, as a fresh install
            for (AccountInfo account : new ArrayList<>(AccountManager.getAccounts())) AccountManager.deleteAccount(account);
            await(() -> AccountManager.getAccounts().isEmpty());
            // Clearing the static currentAccount by reflection means getCurrentAccount starts out
            // empty in the next test.
            Field current = AccountManager.class.getDeclaredField("currentAccount");
            current.setAccessible(true);
            current.set(null, null);
        }
    }

    /** SVApp starts the scripts whose ids the settings hold, and no other; each has its own storage. */
    @Test
    public void appStartRunsOnlyTheAutoStartScripts() throws Exception {
        SovaScriptDBHelper db = SovaScriptDBHelper.getInstance(context);
        // Both scripts write the same key; storage is kept per script id, so the two values do not
        // collide.
        long chosen = db.createScript("a.js", "Storage.set('ran', 'a');").id();
        long other = db.createScript("b.js", "Storage.set('ran', 'b');").id();
        // Only the first script's id is listed, so only that script may run.
        AppSettings.setAutoStartScripts(Collections.singletonList(chosen));

        Method loadActiveScripts = SVApp.class.getDeclaredMethod("loadActiveScripts");
        loadActiveScripts.setAccessible(true);
        // loadActiveScripts is private and static, hence setAccessible and the null receiver.
        loadActiveScripts.invoke(null);

        await(() -> "a".equals(db.storageGet(chosen, "ran")));
        assertNull(db.storageGet(other, "ran"));
    }

    /** Runs the main looper until the condition holds; the script runs on its own thread. */
    private static void await(BooleanSupplier condition) {
        // The 20 s deadline is checked before each pass, and each pass drains the main looper and
        // sleeps 10 ms. The final idle runs main-thread work posted by the step that made the
        // condition true.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
