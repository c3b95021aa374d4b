/*
 * Calls the app's user and friendship requests against a StubServer started fresh for each test
 * and checks what the parsed UserProfile objects hold. The user helper fetches one id with
 * friend_status and sex, so the friendship test can read the status before and after AddFriend and
 * DeleteFriend change it on the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.core.api.UserProfile;
import stubserver.StubServer;

/** Profiles and friendship through the app's requests against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GetUsersRequestTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static UserProfile user(int id) throws Exception {
        // The result of execSync is cast to a list of profiles, and get(0) is the only user asked
        // for.
        return ((List<UserProfile>) new GetUsersRequest(id, "friend_status", "sex").execSync()).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void usersComeBackInTheAskedOrder() throws Exception {
        // Ids are asked as 3 then 2, and the list must keep that order: Vera first, then Boris, a
        // friend with status 3.
        List<UserProfile> users = (List<UserProfile>) new GetUsersRequest(new Integer[]{3, 2}, "friend_status").execSync();
        assertEquals(2, users.size());
        assertEquals(3, users.get(0).id);
        assertEquals("Vera", users.get(0).firstName);
        assertEquals("Boris", users.get(1).firstName);
        assertEquals(3, users.get(1).friendStatus);
        // no ids: the signed-in user
        assertEquals(1, ((List<UserProfile>) new GetUsersRequest(0, "sex").execSync()).get(0).id);
    }

    @Test
    public void addingAndRemovingFriendsChangesTheFriendStatus() throws Exception {
        // Gleb's request to Anna: accepting it makes them friends
        assertEquals(2, user(4).friendStatus);
        new AddFriend(4, null, false).execSync();
        assertEquals(3, user(4).friendStatus);
        new DeleteFriend(4).execSync();
        // a removed friend stays a follower
        assertEquals(2, user(4).friendStatus);
    }

    @Test
    public void addingYourselfIsRefusedWithTheServersError() throws Exception {
        try {
            // Adding the signed-in user 1 must throw ApiException; fail() catches a request that
            // returns normally, and the server's code must be 174.
            new AddFriend(1, null, false).execSync();
            fail();
        } catch (ApiException e) {
            assertEquals(174, e.code);
        }
    }
}
