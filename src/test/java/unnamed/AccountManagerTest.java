/*
 * Checks that AccountManager writes its accounts to accounts.db in a form that loadAccounts reads
 * back unchanged. Inserts, switches and deletes take effect asynchronously, so each step is
 * confirmed with await, which pumps the main looper. stored clears the in-memory list and reloads
 * it from the database, so after each call the manager holds objects that were read from disk.
 * find matches those objects to the ones the test created by accIndex. One test goes through
 * insert, switch with listeners, and delete; the other checks that unusual characters come back
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;

/**
 * Accounts as AccountManager keeps them in accounts.db: what is stored is what loadAccounts reads back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // switching starts the new account's sync: its requests go to the server stand-in
        server = StubServer.start(0);
        // Switching starts the new account's sync, so the API URL must point at the stub before
        // any account is inserted.
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AccountInfo account(int id, String name, String token, boolean active) {
        AccountInfo info = new AccountInfo();
        info.id = id;
        info.name = name;
        info.token = token;
        info.isActive = active;
        return info;
    }

    /**
     * Each pass drains the main looper and sleeps 10 ms; after 20 s it fails with the name of the
     * step it was waiting for.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What accounts.db holds, read as the app reads it at start. */
    private static List<AccountInfo> stored() {
        // Clearing the list first means the result holds only rows loaded from the database. It
        // also replaces the manager's objects with newly read ones.
        AccountManager.getAccounts().clear();
        AccountManager.loadAccounts(SVApp.instance);
        return new ArrayList<>(AccountManager.getAccounts());
    }

    /** The stored row of this account (rows are keyed by acc_index). */
    private static AccountInfo find(List<AccountInfo> accounts, AccountInfo account) {
        // accIndex is read from the test's own objects after insertion, so it must already be set
        // by then.
        for (AccountInfo info : accounts)
            if (info.accIndex == account.accIndex) return info;
        return null;
    }

    @Test
    public void accountsAreStoredSwitchedAndRemoved() throws Exception {
        // The test waits for the manager to finish its initial load, so the inserts do not race
        // with it.
        await("accounts loaded", () -> AccountManager.isReady);
        AccountInfo anna = account(1, "Anna Petrova", "token-anna", true);
        AccountInfo boris = account(2, "Boris Ivanov", "token-boris", false);
        AccountManager.insertAccount(anna);
        AccountManager.insertAccount(boris);
        // The second insert is awaited, and it is the last of the two.
        await("both inserted", () -> AccountManager.getAccounts().contains(boris));
        // The account inserted with isActive set becomes the current one.
        assertSame(anna, AccountManager.getCurrentAccount());

        List<AccountInfo[]> told = new ArrayList<>();
        AccountListener listener = (from, to) -> told.add(new AccountInfo[]{from, to});
        AccountManager.addListener(listener);
        try {
            AccountManager.switchAccount(boris);
            assertSame(boris, AccountManager.getCurrentAccount());
            // The listener may be told after switchAccount returns, so the test waits for it.
            await("listener told", () -> !told.isEmpty());
            assertSame(anna, told.get(0)[0]);
            assertSame(boris, told.get(0)[1]);
        } finally {
            // Removing the listener in finally keeps a failed assertion from leaving it
            // registered.
            AccountManager.removeListener(listener);
        }
        // a listener that comes later is told of the switch that already happened
        List<AccountInfo> late = new ArrayList<>();
        AccountListener lateListener = (from, to) -> late.add(to);
        // The late listener is checked with no wait, so addListener must call it at once with the
        // last switch's target account.
        AccountManager.addListener(lateListener);
        AccountManager.removeListener(lateListener);
        assertEquals(1, late.size());
        assertSame(boris, late.get(0));

        // Writes to the database follow the switch asynchronously; each poll reloads the rows
        // until the old account is inactive and the new one is active.
        await("switch stored", () -> {
            List<AccountInfo> rows = stored();
            AccountInfo a = find(rows, anna), b = find(rows, boris);
            return a != null && b != null && !a.isActive && b.isActive;
        });
        List<AccountInfo> rows = stored();
        AccountInfo storedBoris = find(rows, boris);
        assertEquals("Boris Ivanov", storedBoris.name);
        assertEquals("token-boris", storedBoris.token);

        AccountInfo storedAnna = find(rows, anna);
        // The deleted object is the one just loaded from disk, because stored has put those
        // objects into the manager's list.
        AccountManager.deleteAccount(storedAnna);
        await("removed", () -> !AccountManager.getAccounts().contains(storedAnna));
        rows = stored();
        assertEquals(null, find(rows, anna));
        assertNotNull(find(rows, boris));
    }

    @Test
    public void namesAndTokensKeepTheirCharactersInTheDatabase() throws Exception {
        await("accounts loaded", () -> AccountManager.isReady);
        // The name mixes an apostrophe, a non-ASCII letter, an ampersand and a percent sign, and
        // the token mixes +, / and =. All of them must come back exactly as written.
        AccountInfo odd = account(7, "O'Neil Ä & 100%", "to+ken/=x", true);
        AccountManager.insertAccount(odd);
        await("inserted", () -> AccountManager.getAccounts().contains(odd));
        AccountInfo stored = find(stored(), odd);
        assertEquals("O'Neil Ä & 100%", stored.name);
        assertEquals("to+ken/=x", stored.token);
        assertTrue(stored.isActive);
    }
}
