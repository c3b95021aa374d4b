/*
 * Runs the music requests synchronously against the stub server and checks the Audio objects they
 * return, then passes those objects through a Parcel and through MusicCache. The cache test
 * depends on its own order: it saves a track, marks the stored copy with a flag and a local file
 * uri, saves a fresh server copy over it and expects the fresh copy to take on the stored state,
 * then removes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** The music requests against the server stand-in, and MusicCache (music.db) keeping what they return. */
@RunWith(RobolectricTestRunner.class)
public class MusicRequestTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void myTracksComeBackAsAudio() throws Exception {
        // The list for owner 1; every track returned must carry that owner id.
        List<Audio> mine = new AudioListRequest(1, 0, 100).execSync();
        assertFalse(mine.isEmpty());
        for (Audio track : mine)
            assertEquals(1, track.ownerId);
        Audio river = null;
        for (Audio track : mine)
            if (track.audioId == 2) river = track;
        assertEquals("Lena Field", river.artist);
        assertEquals("River", river.title);
        assertEquals(201, river.duration);
        // The track's URL must point at the stub server, the one that serves its file.
        assertTrue(river.url.startsWith(server.url()));
    }

    @Test
    public void tracksLookedUpByKeyKeepTheGivenOrder() throws Exception {
        // Keys are owner_audio strings; the result follows the order of the keys given, so "1_3"
        // comes first and "3_1", owner 3, second.
        List<Audio> found = new TrackLookupRequest("1_3", "3_1").execSync();
        assertEquals(2, found.size());
        assertEquals("Evening", found.get(0).title);
        assertEquals("Morning", found.get(1).title);
        assertEquals(3, found.get(1).ownerId);
    }

    /** A served track keeps its main artists and restriction through a parcel, as the player's new-track broadcast carries it. */
    @Test
    public void aTrackKeepsItsMainArtistsAndRestrictionThroughAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        // After writing, the position is rewound to 0 so readParcelable reads back the same bytes
        // from the start.
        parcel.writeParcelable(new TrackLookupRequest("1_2").execSync().get(0), 0);
        parcel.setDataPosition(0);
        Audio restored = parcel.readParcelable(Audio.class.getClassLoader());
        assertEquals(1, restored.mainArtists.size());
        assertEquals("Lena Field", restored.mainArtists.get(0).id);
        assertEquals(Audio.Restriction.NO_RESTRICTION, restored.restriction);
    }

    @Test
    public void cacheStoresATrackAndKeepsItsCachedStateOverAFreshCopy() throws Exception {
        Audio track = new TrackLookupRequest("3_1").execSync().get(0);
        MusicCache.saveTracks(Collections.singletonList(track));
        Audio stored = MusicCache.getTrack(3, 1);
        assertEquals("Morning", stored.title);
        assertEquals("Quartet North", stored.artist);
        assertEquals(track.url, stored.url);
        // A track just saved from the server has no local file, so it does not count as cached.
        assertFalse(MusicCache.isTrackCached(track));

        // The flag and a file uri are stored on the cached copy; the asserts on fresh then show
        // that saveTracks carries both onto a newly fetched copy instead of wiping them.
        stored.extraFlag = true;
        stored.uri = Uri.parse("file:///music/3_1.mp3");
        MusicCache.updateTrack(stored);
        Audio fresh = new TrackLookupRequest("3_1").execSync().get(0);
        MusicCache.saveTracks(Collections.singletonList(fresh));
        assertTrue(fresh.extraFlag);
        assertTrue(MusicCache.isTrackCached(fresh));
        // Exactly one cached track means the fresh save replaced the stored row rather than adding
        // another.
        assertEquals(1, MusicCache.getCachedTracks().size());

        // another owner's track leaves the cache entirely
        MusicCache.removeTrack(fresh);
        assertNull(MusicCache.getTrack(3, 1));
        // Confirms that the removed track's owner, 3, is not the signed-in account, which the
        // comment above relies on.
        assertNotEquals(3, AccountManager.getCurrentId());
    }
}
