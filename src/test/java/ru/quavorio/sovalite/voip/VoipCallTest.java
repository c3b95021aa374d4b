/*
 * Tests one side of a voice call through CallManager with user 1 signed in and user 2 as the peer.
 * Events arrive as JSON strings through handleCallEvent, CallManager starts or stops VoipService,
 * and the service's notification actions answer the call. What this side sends is read back
 * through the stub server's long poll as user 2. setUp points every URL setting at the server and
 * signs in user 1. tearDown removes all accounts and clears currentAccount, since AccountManager's
 * state outlives a single test.
 */
package ru.quavorio.sovalite.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;
import unnamed.AccountInfo;
import unnamed.AccountManager;

/** Calls between Anna (1) and Boris (2) through CallManager, the libvoip stand-in and the call screen (ProfileTest calls from a page). */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // All four URL settings point at the same server, so none of the endpoints the call flow
        // uses leaves the test.
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).putString("oauthUrl", server.url())
                .putString("vkuiHost", server.url()).putString("vkdesktop", server.url()).commit();
        AccountInfo anna = new AccountInfo();
        anna.id = 1;
        anna.name = "Anna";
        anna.token = "token-anna";
        anna.isActive = true;
        AccountManager.insertAccount(anna);
        await(() -> AccountManager.getCurrentAccount() != null);
    }

    /** AccountManager's list lives for the whole run: the next test starts with no account, as a fresh install. */
    @After
    public void tearDown() throws Exception {
        server.stop();
        // The loop iterates over a copy because deleteAccount changes the list being read.
        for (AccountInfo account : new ArrayList<>(AccountManager.getAccounts())) AccountManager.deleteAccount(account);
        await(() -> AccountManager.getAccounts().isEmpty());
        Field current = AccountManager.class.getDeclaredField("currentAccount");
        current.setAccessible(true);
        current.set(null, null);
    }

    /** Boris calls: the invite comes by long poll, the notification names him and its Accept button answers. */
    @Test
    public void incomingCallIsAcceptedFromTheNotification() throws Exception {
        // The service must be set up before any call event is handled.
        CallManager.ensureService(app);
        CallManager calls = CallManager.getInstance();
        // The caller's id arrives as the string "2", and getPeerId returns it as the number 2.
        calls.handleCallEvent("{\"type\":\"invite\",\"from\":\"2\"}");
        assertEquals(2, calls.getPeerId());

        // A one-element array lets the lambda store the intent it removes, since
        // getNextStartedService returns each intent only once.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // The service is built with the intent CallManager started it with, so it shows the
        // notification for this caller.
        VoipService service = Robolectric.buildService(VoipService.class, started[0]).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Boris Ivanov", notification.extras.getString(Notification.EXTRA_TEXT));

        // The first action is taken to be Accept, and sending its PendingIntent delivers it as a
        // tap would.
        notification.actions[0].actionIntent.send();
        await(calls::isInCall);
        // The accept event must reach the peer's long poll, which shows it was sent to the server
        // and not only handled locally.
        awaitVoipEvent(server, "accept");
        assertEquals(VoipCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // After a hangup the call is over and a new call can be placed.
        calls.handleCallEvent("{\"type\":\"hangup\"}");
        assertFalse(calls.isInCall());
        assertTrue(calls.canCall());
    }

    /** Boris's call is taken on Anna's other device: this one stops ringing. */
    @Test
    public void aCallTakenOnAnotherDeviceStopsRingingHere() throws Exception {
        CallManager.ensureService(app);
        CallManager calls = CallManager.getInstance();
        calls.handleCallEvent("{\"type\":\"invite\",\"from\":\"2\"}");
        await(() -> shadowOf(app).getNextStartedService() != null);
        // A decline with this subtype must stop VoipService and leave this side free to call.
        calls.handleCallEvent("{\"type\":\"decline\",\"subtype\":\"handled_by_another_instance\"}");
        // This intent is removed from the shadow's list of stopped services in the same way as the
        // started ones.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(VoipService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(calls.canCall());
    }

    /** The messages.sendVoipEvent message of this type that Boris's long poll holds. */
    public static JSONObject awaitVoipEvent(StubServer server, String type) throws Exception {
        // Gets the long-poll key with the peer's token, then polls with ts=0 and wait=0 every 20
        // ms for up to 20 s. It returns the event object of the first update whose first element
        // is 115 and whose type matches.
        JSONObject lp = new JSONObject(get(server, "/method/messages.getLongPollServer?access_token=token-boris&v=5.131"))
                .getJSONObject("response");
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            JSONArray updates = new JSONObject(get(server, "/lp?act=a_check&wait=0&ts=0&key=" + lp.getString("key")))
                    .getJSONArray("updates");
            for (int i = 0; i < updates.length(); i++) {
                JSONArray u = updates.getJSONArray(i);
                if (u.getInt(0) == 115 && type.equals(u.getJSONObject(1).getString("type")))
                    return u.getJSONObject(1);
            }
            // Idling between polls lets this side's main-thread work run and send the event.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("Boris got no " + type);
    }

    private static String get(StubServer server, String path) throws Exception {
        // try-with-resources closes the stream; the whole body is read and decoded as UTF-8.
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Same loop as in the other tests, with 20 ms sleeps and no final idle once the condition
     * holds.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
