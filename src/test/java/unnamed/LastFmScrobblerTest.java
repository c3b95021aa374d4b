package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LastFmScrobblerTest {
    @Test
    public void storedSessionLogsInAndLogoutForgetsIt() {
        Context context = RuntimeEnvironment.getApplication();
        LastFmScrobbler.init(context);
        assertFalse(LastFmScrobbler.isLoggedIn());

        context.getSharedPreferences("scrobble_lastfm", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("sessionKey", "key1").commit();
        assertEquals("alice", LastFmScrobbler.getUsername());

        LastFmScrobbler.logout();
        assertNull(LastFmScrobbler.getUsername());
        assertFalse(LastFmScrobbler.isLoggedIn());
    }
}
