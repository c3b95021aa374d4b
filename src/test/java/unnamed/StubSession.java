package unnamed;

import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;

/**
 * Test setup: the server stand-in on 127.0.0.1 with the app's hosts pointed at it, and Anna's account (token-anna,
 * id 1) in accounts.db, as a signed-in app holds it behind the verification gate.
 */
public final class StubSession {
    private StubSession() {
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start(0);
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).putString("oauthUrl", server.url())
                .putString("vkuiHost", server.url()).putString("vkdesktop", server.url())
                .putString("speechUrl", server.url() + "/speech")
                .putString("wallpapersUrl", server.url() + "/lite/backgrounds.php").putString("lastfmUrl", server.url() + "/2.0/").commit();
        if (!isAnna()) {
            AccountInfo anna = new AccountInfo();
            anna.id = 1;
            anna.name = "Anna";
            anna.token = "token-anna";
            anna.isActive = true;
            AccountManager.insertAccount(anna);
            // the row is written on the accounts thread
            long deadline = System.currentTimeMillis() + 20000;
            while (!isAnna() && System.currentTimeMillis() < deadline)
                Thread.sleep(10);
        }
        return server;
    }

    private static boolean isAnna() {
        AccountInfo current = AccountManager.getCurrentAccount();
        return current != null && current.id == 1 && "token-anna".equals(current.token);
    }
}
