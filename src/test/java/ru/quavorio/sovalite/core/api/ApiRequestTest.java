/*
 * Checks that an ApiRequest's exec reaches the stub server named by the apiUrl setting and ends in
 * exactly one of its callback's two methods. setUp starts the server, writes its URL into the
 * settings and signs in one account. It then waits until AccountManager reports that account as
 * current. Each test runs requests through the exec helper, which turns the asynchronous callback
 * into a blocking call, and checks a parsed answer, a server error, or an exception thrown by the
 * success handler.
 */
package ru.quavorio.sovalite.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.quavorio.sovalite.core.AppSettings;
import stubserver.StubServer;
import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.GetUsersRequest;
import unnamed.UnreadCountsRequest;

/**
 * Requests go through ApiRequest.exec and APIExecutor to the server stand-in, whose URL (with its scheme) is the
 * apiUrl setting, with the signed-in account's token.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and tearDown stops it.
        server = StubServer.start(0);
        // commit writes the setting synchronously, so the URL is in place before the account is
        // inserted and any request is sent.
        AppSettings.getPrefs().edit().putString("apiUrl", server.url()).commit();
        AccountInfo anna = new AccountInfo();
        anna.id = 1;
        anna.name = "Anna Petrova";
        anna.token = "token-anna";
        anna.isActive = true;
        AccountManager.insertAccount(anna);
        // insertAccount takes effect asynchronously, so this polls every 10 ms for up to 5 s until
        // the current account is this very instance. If the deadline passes, setUp goes on and the
        // tests fail later.
        long deadline = System.currentTimeMillis() + 5000;
        while (AccountManager.getCurrentAccount() != anna && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the request as the app does, and gives what reached its callback: the answer or the failure. */
    private static Object exec(ApiRequest<?> request) throws InterruptedException {
        // The queue holds one result, so a second delivery to the same callback would make add
        // throw IllegalStateException.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        ((ApiRequest<Object>) request).exec(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object answer) {
                result.add(answer);
            }

            @Override
            public void onFailed(Exception e) {
                result.add(e);
            }
        });
        // A null result after 5 s means neither onSuccess nor onFailed was called.
        Object got = result.poll(5, TimeUnit.SECONDS);
        if (got == null) throw new AssertionError("no answer in 5 s");
        return got;
    }

    @Test
    public void requestGivesTheParsedAnswerForTheCurrentAccount() throws Exception {
        // users.get without ids answers the token's own user, so this also shows the account's token was sent
        Object answer = exec(new GetUsersRequest(0, "screen_name"));
        // The answer's string is the assertion message, so a failure shows the exception that
        // arrived instead of a list.
        assertTrue(String.valueOf(answer), answer instanceof List);
        UserProfile me = (UserProfile) ((List<?>) answer).get(0);
        assertEquals(1, me.id);
        assertEquals("Anna", me.firstName);

        Object counters = exec(new UnreadCountsRequest());
        assertTrue(String.valueOf(counters), counters instanceof UnreadCountsRequest.Counters);
    }

    @Test
    public void unknownTokenFailsWithTheApiErrorAndItsCode() throws Exception {
        // The request carries its own access_token value, and the test expects the error the
        // server returns for it to arrive as an ApiException with code 5.
        Object failure = exec(new UnreadCountsRequest().param("access_token", "token-nobody"));
        assertTrue(String.valueOf(failure), failure instanceof ApiException);
        assertEquals(5, ((ApiException) failure).code);
    }

    @Test
    public void failureInTheCallbacksSuccessReachesItsOnFailed() throws Exception {
        // The test uses its own queue instead of the helper because its callback has to throw from
        // onSuccess.
        BlockingQueue<Exception> failed = new ArrayBlockingQueue<>(1);
        new GetUsersRequest(0).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object answer) {
                // This exception is expected in onFailed of the same callback, so the exec path
                // must catch exceptions that come out of the success handler.
                throw new IllegalStateException("bad answer");
            }

            @Override
            public void onFailed(Exception e) {
                failed.add(e);
            }
        });
        Exception e = failed.poll(5, TimeUnit.SECONDS);
        // If nothing arrives, e is null and the instanceof check fails with the message "null".
        assertTrue(String.valueOf(e), e instanceof IllegalStateException);
    }
}
