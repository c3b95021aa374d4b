/*
 * Feeds playback events to Scrobbler. A new track sends a now-playing update if broadcasting is
 * enabled, and progress reports scrobble the current track once it has played long enough. The
 * current track and start time are static and shared by all instances, and IDLE clears both.
 */
package ru.quavorio.sovalite.utils.generic;

import java.util.List;

import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.core.Prefs;

public class SLScrobbler implements PlayerController.PlayerListener {
    private static long startedPlaying;
    private static MusicTrack lastTrack;

    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        if (state == PlayerController.PlayerState.IDLE) {
            lastTrack = null;
            startedPlaying = 0L;
        }
    }

    @Override
    public void onTrackAdded() { }

    @Override
    public void onTrackListChanged(List<MusicTrack> tracks) { }

    @Override
    public void onTrackChanged(MusicTrack track) {
        // A track counts as new unless both owner id and id match, so repeated notifications for
        // one track keep the original start time.
        if (lastTrack == null || track == null || !(track.ownerId == lastTrack.ownerId && track.id == lastTrack.id)) {
            lastTrack = track;
            startedPlaying = System.currentTimeMillis();
            if (Prefs.isLastFmBroadcastEnabled() && track != null)
                Scrobbler.updateNowPlaying(track.artist, track.title, track.duration, track.ownerId + "_" + track.id);
        }
    }

    @Override
    public void onProgress(long position) {
        if (lastTrack != null && Prefs.isLastFmScrobblerEnabled()) {
            tryScrobbleOnProgress(lastTrack, position, startedPlaying);
        }
    }

    private static void tryScrobbleOnProgress(MusicTrack track, long position, long timestamp) {
        // Fires at 60 or at half the duration, whichever comes first; a track of length 90 passes
        // at 45. Later progress calls repeat this, and Scrobbler's per-id list stops the repeats.
        if (position >= 60L || position >= track.duration / 2)
            Scrobbler.scrobble(timestamp, track.artist, track.title, track.duration, track.ownerId + "_" + track.id);
    }
}
