/*
 * Player listener that tracks the current track and its start time in static fields. It sends
 * LastFmScrobbler a now-playing update when the track changes and a scrobble once enough of the
 * track has played; each depends on its own setting. The IDLE state clears the tracked track, so
 * progress events report nothing until a new track arrives.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PlaybackStateReporter implements PlayerController.PlayerListener
{
	private static Audio currentTrack;
	private static long trackStartTime;

	@Override
	public void onTrackChanged(Audio audio)
	{
		// On the first track, or when the player reports no track, the start time resets; a null
		// track sends no now-playing update.
		if(currentTrack == null || audio == null)
		{
			currentTrack = audio;
			trackStartTime = System.currentTimeMillis();

			if(AppSettings.isBroadcastNowPlayingLastFm() && audio != null)
				LastFmScrobbler.updateNowPlaying(audio.artist, audio.title, audio.duration, audio.ownerId + "_" + audio.audioId);
		}
		else if(audio.ownerId != currentTrack.ownerId || audio.audioId != currentTrack.audioId)
		{
			// Tracks are compared by owner and audio id, so a repeated notice for the same track
			// keeps its original start time.
			currentTrack = audio;
			trackStartTime = System.currentTimeMillis();

			if(AppSettings.isBroadcastNowPlayingLastFm())
				LastFmScrobbler.updateNowPlaying(audio.artist, audio.title, audio.duration, audio.ownerId + "_" + audio.audioId);
		}
	}

	@Override
	public void onPlaylistChanged(List<Audio> audios)
	{

	}

	@Override
	public void onStateChanged(PlayerController.PlayerState state)
	{
		if(state == PlayerController.PlayerState.IDLE)
		{
			currentTrack = null;
			trackStartTime = 0;
		}
	}

	@Override
	public void onProgress(long progress, long total)
	{
		// Progress arrives in milliseconds and is converted to seconds before the threshold check.
		if(currentTrack != null && AppSettings.isScrobbleLastFm())
			reportProgress(currentTrack, progress / 1000, trackStartTime);
	}

	@Override
	public void onTrackUpdated()
	{

	}
	
	private static void reportProgress(Audio track, long position, long startTime)
	{
		// Example: a 180 s track qualifies at 60 s, and a 90 s track qualifies at 45 s.
		if((position >= 60 || position >= track.duration / 2))
		{
			// Scrobble after a minute or half of the track has played
			LastFmScrobbler.scrobble(startTime, track.artist, track.title, track.duration, track.ownerId + "_" + track.audioId);
		}
	}
}
