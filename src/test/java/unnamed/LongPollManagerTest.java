/*
 * Runs the real long poll against a StubServer. setUp points the apiUrl preference at it, inserts
 * Anna as the active account, waits for ImCache to load and registers a listener for
 * ForwardedMessageEvent. Tests send messages as Boris through ApiRequest and wait, with a local
 * await that also drains the main looper, for the event and its cached copy. One test starts from
 * a saved ts and pts and fetches the missed history directly, and another stops polling and checks
 * that nothing late is handed on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiRequest;
import stubserver.StubServer;

/**
 * A message that another user sends to the signed-in account comes through the long-poll server as event 4:
 * EventDispatcher hands it to the listeners marked @MethodAnnotation, and the dialogs' handler keeps it in ImCache.
 */
@RunWith(RobolectricTestRunner.class)
public class LongPollManagerTest {
    private StubServer server;
    private final Listener listener = new Listener();
    private AccountInfo anna;

    public static class Listener {
        final List<ForwardedMessageEvent> newMessages = new CopyOnWriteArrayList<>();

        @MethodAnnotation
        public void onNewMessage(ForwardedMessageEvent event) {
            newMessages.add(event);
        }
    }

    /**
     * Repeats the supplier until it gives something that is neither null nor Boolean.FALSE, so
     * boolean conditions and lookups both work. Each round idles the main looper so that work
     * posted there runs, then sleeps 20 ms; past 20 seconds it fails, naming what it waited for.
     */
    private static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        T got;
        while ((got = value.get()) == null || Boolean.FALSE.equals(got)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got;
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // commit, not apply, so the URL is written before any request reads it.
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).commit();
        AccountInfo anna = new AccountInfo();
        anna.id = 1;
        anna.name = "Anna Petrova";
        anna.token = "token-anna";
        anna.isActive = true;
        AccountManager.insertAccount(anna);
        // Waits until the current account is this very object, not just one with the same id.
        await("account", () -> AccountManager.getCurrentAccount() == anna);
        this.anna = anna;
        await("cache loaded", () -> ImCache.loaded);
        EventDispatcher.register(listener);
    }

    @After
    public void tearDown() {
        EventDispatcher.unregister(listener);
        LongPollManager.stopLongPoll(true);
        server.stop();
    }

    @Test
    public void messageFromAnotherUserArrivesAsAnEventAndIsCached() throws Exception {
        LongPollManager.startLongPoll();
        await("long poll started", LongPollManager::hasPollStarted);

        // The message carries <, > and &, to check that the text arrives and is cached exactly as
        // sent.
        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("message", "Hi <Anna> & all")
                .param("random_id", 4711).param("access_token", "token-boris").execSync();

        ForwardedMessageEvent event = await("event", () -> listener.newMessages.isEmpty() ? null : listener.newMessages.get(0));
        // From Anna's side the peer is Boris, 2, who is also the sender, so out is false.
        assertEquals(2, event.message.peerId);
        assertEquals(2, event.message.fromId);
        assertFalse(event.message.out);
        assertEquals("Hi <Anna> & all", event.message.text);

        // The cached copy is looked up by the event's message id until it is there.
        Message2 cached = await("cached message", () -> ImCache.loadMessage(event.message.id));
        assertEquals("Hi <Anna> & all", cached.text);
        assertEquals(2, cached.peerId);
    }

    @Test
    public void messageSentWhileNotPollingComesWithTheHistoryFetch() throws Exception {
        // the account's place in the event stream, as the last long-poll session left it, and a cached message
        GetLongPollServer.LongPollServer place = (GetLongPollServer.LongPollServer) new GetLongPollServer(0).execSync();
        // ts and pts from GetLongPollServer(0) put Anna's account at the server's current place,
        // so the fetch below starts after it.
        anna.ts = place.ts;
        anna.pts = place.pts;
        Message2 old = new Message2();
        old.id = 1;
        old.peerId = 2;
        old.text = "Hi Anna";
        old.attachments = new java.util.ArrayList<>();
        // A cached message with id 1 makes getLastMessageId nonzero, and the fetch starts from
        // that id.
        ImCache.saveMessage(old);
        await("old message cached", () -> ImCache.getLastMessageId() != 0);

        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("message", "Are you there?")
                .param("random_id", 4712).param("access_token", "token-boris").execSync();

        // The fetch is started only when no other request is in flight.
        await("no other fetch running", () -> !LongPollManager.isRequesting());
        // A one-element array lets the callback lambda set the flag.
        boolean[] done = {false};
        LongPollManager.fetchUpdates(ImCache.getLastMessageId(), () -> done[0] = true);
        await("history fetched", () -> done[0]);
        ForwardedMessageEvent event = await("event", () -> listener.newMessages.isEmpty() ? null : listener.newMessages.get(0));
        assertEquals("Are you there?", event.message.text);
        assertEquals(2, event.message.fromId);
        Message2 cached = await("cached message", () -> ImCache.loadMessage(event.message.id));
        assertEquals("Are you there?", cached.text);
    }

    @Test
    public void stoppedPollHandsOnNoEventThatArrivesAfterTheStop() throws Exception {
        LongPollManager.startLongPoll();
        await("long poll started", LongPollManager::hasPollStarted);
        Thread.sleep(300); // the poll thread's request now waits on the server
        LongPollManager.stopPolling(); // as switching to another account does

        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("message", "Late one")
                .param("random_id", 4713).param("access_token", "token-boris").execSync();
        Thread.sleep(1000); // the server answers the waiting request at once
        // Nothing may reach the listener after stopPolling, even though the request was already
        // waiting when the message came.
        assertTrue(listener.newMessages.isEmpty());
    }
}
