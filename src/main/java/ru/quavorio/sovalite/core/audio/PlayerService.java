/*
 * Runs music playback as an Android service: one ExoPlayer instance plays a queue of Audio items,
 * while a media session and a foreground notification expose transport controls. Commands arrive
 * by three routes: app broadcasts handled by commandReceiver (registered in onCreate), start
 * intents carrying ACTION_PLAYER_PLAYBACK from notification buttons, and media session callbacks.
 * Most of them end in startPlayback, pausePlayback, stopPlayback, skipNext or skipPrevious.
 * ExoPlayer reports back through onPlayerStateChanged, which records the prepared track, applies a
 * deferred seek and advances the queue when a track ends. The media session is only created in
 * onStartCommand, so buildNotification and the state updates that use it rely on a non-playback
 * start intent having arrived first.
 */
package ru.quavorio.sovalite.core.audio;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerController.PlayerListener;
import ru.quavorio.sovalite.core.audio.PlayerController.PlayerState;

import unnamed.AccountManager;
import unnamed.AddPodcastEpisode;
import unnamed.AdLoader;
import unnamed.Audio;
import unnamed.CoverUrlResolver;
import unnamed.Logger;
import unnamed.LongPollManager;
import unnamed.MusicCache;
import unnamed.RemovePodcastEpisode;
import unnamed.TrackRemoveRequest;
import unnamed.TrackAddRequest;
import unnamed.TrackLookupRequest;
import unnamed.UiHelper;

/**
 * The service is itself the audio focus listener, because requestAudioFocus passes this. It is
 * also the ExoPlayer event listener, because onCreate calls player.addListener(this).
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {

    /**
     * One notification id is shared by startForeground, notify and cancel, so each rebuild
     * replaces the same notification instead of adding a new one.
     */
    private static final int ID = 752937;

    // Player playback states
    private static final int STATE_IDLE = 1;
    /**
     * These values are compared directly with player.getPlaybackState(), so they must equal
     * ExoPlayer's own Player.STATE_* values.
     */
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    // Values of the "playback" extra
    private static final int PLAYBACK_PLAY = 0;
    /**
     * These are the command codes carried in the "playback" extra. handlePlaybackIntent treats a
     * missing extra as PLAYBACK_PLAY, and any other unknown value does nothing.
     */
    private static final int PLAYBACK_PAUSE = 1;
    private static final int PLAYBACK_NEXT = 2;
    private static final int PLAYBACK_PREV = 3;
    private static final int PLAYBACK_STOP = 4;

    /**
     * This id is the notification channel that buildNotification posts to and that
     * createNotificationChannel creates.
     */
    private static final String CHANNEL_PLAYER = "player";
    private static final String CHANNEL_GROUP_MUSIC = "slng_music";

    /**
     * onCreate registers the command receiver for UPDATE_TRACKS, SET_NEW_STATE,
     * REQUEST_STATE_AND_TRACK, PLAYER_DISMISSED, PLAYER_PLAYBACK, PLAYER_SEEK and
     * PLAYER_UPDATE_MY_STATUS. The NOTIFY_*, PLAYER_UPDATE_TRACK_ID and PLAYER_STARTED actions
     * only go out from the service.
     */
    private static final String ACTION_UPDATE_TRACKS = "ru.quavorio.sovalite.action.UPDATE_TRACKS";
    private static final String ACTION_SET_NEW_STATE = "ru.quavorio.sovalite.action.SET_NEW_STATE";
    private static final String ACTION_REQUEST_STATE_AND_TRACK = "ru.quavorio.sovalite.action.REQUEST_STATE_AND_TRACK";
    private static final String ACTION_PLAYER_DISMISSED = "ru.quavorio.sovalite.action.PLAYER_DISMISSED";
    private static final String ACTION_PLAYER_PLAYBACK = "ru.quavorio.sovalite.action.PLAYER_PLAYBACK";
    private static final String ACTION_PLAYER_SEEK = "ru.quavorio.sovalite.action.PLAYER_SEEK";
    private static final String ACTION_PLAYER_UPDATE_MY_STATUS = "ru.quavorio.sovalite.action.PLAYER_UPDATE_MY_STATUS";
    private static final String ACTION_NOTIFY_NEW_PLAYER_STATE = "ru.quavorio.sovalite.action.NOTIFY_NEW_PLAYER_STATE";
    private static final String ACTION_PLAYER_UPDATE_TRACK_ID = "ru.quavorio.sovalite.action.PLAYER_UPDATE_TRACK_ID";
    private static final String ACTION_NOTIFY_NEW_TRACK = "ru.quavorio.sovalite.action.NOTIFY_NEW_TRACK";
    private static final String ACTION_PLAYER_STARTED = "ru.quavorio.sovalite.action.PLAYER_STARTED";

    /**
     * This flag is set from the "is_full" extra of ACTION_UPDATE_TRACKS, defaulting to true. When
     * it is false, the end of the last track in the queue neither stops the service nor wraps to
     * the start.
     */
    protected boolean autoStart;
    private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    /**
     * The queue begins as an immutable empty list and is replaced whole by setTracks or by the
     * offline fallback in commandReceiver.
     */
    private List<Audio> tracks = Collections.emptyList();
    private List<Audio> shuffledTracks = Collections.emptyList();
    private Audio currentTrack;
    private MediaSessionCompat mediaSession;
    /**
     * This is the service's own logical state, kept apart from ExoPlayer's playback state;
     * getPlaybackStateCode combines the two.
     */
    private PlayerState state = PlayerState.IDLE;
    private Handler handler;
    /**
     * Set only when ExoPlayer reports READY, and cleared whenever a new track is started or the
     * player goes idle. It gates progress ticks and decides whether a seek runs now or is
     * deferred.
     */
    private boolean isPlayerReady = false;
    private Runnable progressTicker;
    private List<PlayerListener> progressListeners = Collections.emptyList();
    private LocalBinder binder = new LocalBinder();
    /**
     * A value of -1 means no seek is pending. Otherwise it holds a seek in milliseconds that was
     * requested before the player was ready, and it is applied on the next READY.
     */
    private int pendingSeekMs = -1;
    /**
     * The track that was current when ExoPlayer last became READY. startPlayback compares it with
     * currentTrack to choose between resuming and preparing a new source.
     */
    private Audio preparedTrack;
    private NotificationManagerCompat notificationManager;
    /**
     * Set only when a focus loss paused active playback, so a later focus gain does not resume a
     * pause the user chose.
     */
    private boolean resumeOnFocusGain;
    private AudioManager audioManager;
    public RepeatMode repeatMode = AppSettings.getRepeatMode();
    private String currentPlaylist;
    private boolean shuffled;
    private SimpleExoPlayer player;

    /**
     * Returns the shuffled order while shuffle is on. Every index-based move (skipNext,
     * skipPrevious, advancing at track end) uses this, so navigation follows the order that is
     * being played.
     */
    public List<Audio> getQueue() {
        if (shuffled) return shuffledTracks;
        return tracks;
    }

    public Audio getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Shuffling copies the queue, shuffles it, then moves the current track to the front so
     * playback continues from position 0. Example: tracks [A,B,C] with B current shuffle to
     * [C,B,A], become [C,A] after removal, and end as [B,C,A]. Turning shuffle off drops the copy
     * and falls back to tracks.
     */
    public void setShuffle(boolean to) {
        shuffled = to;
        if (to) {
            shuffledTracks = new ArrayList<>(tracks);
            Collections.shuffle(shuffledTracks);
            shuffledTracks.remove(currentTrack);
            shuffledTracks.add(0, currentTrack);
        } else {
            shuffledTracks = Collections.emptyList();
        }
    }

    /**
     * Keeps the given list itself, replacing any earlier listeners. PlayerTicker iterates whatever
     * list is held at each tick.
     */
    public void attachListeners(List<PlayerListener> listeners) {
        Logger.log("sova-player-service", "Attach listeners! " + listeners.size());
        progressListeners = listeners;
    }

    /**
     * Caches the app-level AudioManager so that abandonAudioFocus can release the same
     * registration later. Returns true only when focus is granted.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager)SVApp.instance.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager != null) audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient and permanent loss are handled alike, and only while playing with ExoPlayer
        // READY. Other focus changes, such as duck-type losses, have no case and are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (state.equals(PlayerState.PLAYING) && player.getPlaybackState() == STATE_READY) {
                    pausePlayback();
                    resumeOnFocusGain = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (state.equals(PlayerState.PAUSED) && resumeOnFocusGain) {
                    startPlayback();
                    resumeOnFocusGain = false;
                }
                break;
        }
    }

    /**
     * posInList indexes the new list, so it must be in range or get throws. Re-applying the
     * current shuffle flag rebuilds the shuffled order around the new current track. Clearing
     * preparedTrack and stopping the player forces startPlayback to prepare a fresh source.
     * startPlayback is posted to the main handler rather than called directly, because this method
     * is reached from an API callback.
     */
    public void setTracks(List<Audio> tracks, int posInList) {
        this.tracks = tracks;
        currentTrack = this.tracks.get(posInList);
        setShuffle(shuffled);
        state = PlayerState.PLAYING;
        isPlayerReady = false;
        preparedTrack = null;
        player.stop(true);
        UiHelper.mainHandler.post(this::startPlayback);
    }

    /**
     * Checks whether this service class appears among the running services reported by
     * ActivityManager, with no limit on how many are listed.
     */
    public static boolean isRunning() {
        ActivityManager manager = (ActivityManager) SVApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * playWhenReady is set first, so a player that is already prepared resumes as soon as focus is
     * granted. If focus is denied, the service stops itself and resets to idle with no current
     * track. When preparedTrack equals currentTrack (Objects.equals also treats two nulls as
     * equal), playback resumes in place and the service returns to the foreground. Otherwise the
     * current track is prepared from scratch.
     */
    private void startPlayback() {
        player.setPlayWhenReady(true);
        if (!requestAudioFocus()) {
            stopSelf();
            state = PlayerState.IDLE;
            currentTrack = null;
            updatePlaybackState();
            return;
        }
        if (Objects.equals(preparedTrack, currentTrack)) {
            state = PlayerState.PLAYING;
            updatePlaybackState();
            startForeground(ID, buildNotification());
        } else {
            if (currentTrack != null) {
                final Runnable prepare = this::prepareAndPlay;
                // For tracks eligible for ads, preparation waits for the ad load. On failure the
                // stack trace is printed and the track is prepared without ads.
                if(AdLoader.isAdEligible(currentTrack)) AdLoader.loadAdsAsync(tracks, new ApiCallback() {
                    @Override
                    public void onSuccess(Object res) {
                        // The ad callbacks post the preparation to handler, so prepareAndPlay runs
                        // on the looper thread captured in onCreate whichever thread delivered the
                        // result.
                        handler.post(prepare);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        handler.post(prepare);
                    }
                });
                else prepare.run();
            }
        }
    }

    private void prepareAndPlay() {
        MediaSource mediaSource;
        Audio cachedTrack = MusicCache.getTrack(currentTrack.ownerId, currentTrack.audioId);
        boolean cached;
        File file = null;
        if(cachedTrack != null && cachedTrack.extraFlag) {
            file = new File(cachedTrack.uri.getPath());
            cached = file.exists();
        }
        else cached = false;
        // HLS streams are only used when no local copy exists
        if (currentTrack.url.contains("index.m3u8") && !cached) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3)).createMediaSource(MediaItem.fromUri(currentTrack.url));
        } else
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(
                    MediaItem.fromUri(Uri.parse(cached ? ("file://" + file.getAbsolutePath()) : currentTrack.url)));
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
        state = PlayerState.PLAYING;
        updatePlaybackState();
        updateMetadata();
    }

    /**
     * stopForeground(false) leaves the notification visible but no longer tied to the foreground
     * service. Before that, updatePlaybackState has re-posted it with a play button.
     */
    private void pausePlayback() {
        state = PlayerState.PAUSED;
        player.setPlayWhenReady(false);
        updatePlaybackState();
        stopForeground(false);
    }

    /**
     * currentTrack is cleared before updatePlaybackState, so that call posts no notification. The
     * notification is then removed, focus is released and the service stops; onDestroy performs
     * the remaining cleanup.
     */
    private void stopPlayback() {
        state = PlayerState.IDLE;
        currentTrack = null;
        preparedTrack = null;
        player.stop(true);
        updatePlaybackState();
        stopForeground(true);
        notificationManager.cancel(ID);
        abandonAudioFocus();
        stopSelf();
        Logger.log("sova-player-service", "Player service stop");
    }

    private void updatePlaybackState() {
        updatePlaybackState(-1);
    }

    /**
     * A pos of -1 means "read the position from the player". onSeekTo passes the requested target
     * instead, so the session reports where the seek is going. Playback speed is always reported
     * as 1. The state is also broadcast to the app. The notification is refreshed only while a
     * track is set and the state is not IDLE.
     */
    private void updatePlaybackState(long pos) {
        Logger.log("sova-player-service", "Notify new state: " + state);
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(getPlaybackStateCode(), pos == -1 ? player.getCurrentPosition() : pos, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE).build());
        Intent intent = new Intent(ACTION_NOTIFY_NEW_PLAYER_STATE);
        intent.putExtra("state", state);
        sendBroadcast(intent);
        if (!state.equals(PlayerState.IDLE) && currentTrack != null)
            notificationManager.notify(ID, buildNotification());
    }

    /**
     * Buffering in ExoPlayer overrides the logical state. Example: state PLAYING while the player
     * is BUFFERING reports STATE_BUFFERING; once READY, it reports STATE_PLAYING.
     */
    private int getPlaybackStateCode() {
        if(player.getPlaybackState() == STATE_BUFFERING)
            return PlaybackStateCompat.STATE_BUFFERING;
        switch (state) {
            case IDLE:
                return PlaybackStateCompat.STATE_NONE;
            case PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * Refreshes the session position and broadcasts the current track's audioId, so that listeners
     * pick up an id changed by the add/remove requests in commandReceiver.
     */
    private void updateTrackId() {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(getPlaybackStateCode(), player.getCurrentPosition(), 1).build());
        Intent intent = new Intent(ACTION_PLAYER_UPDATE_TRACK_ID);
        intent.putExtra("new_id", currentTrack.audioId);
        sendBroadcast(intent);
    }

    /**
     * Metadata is published in two phases. It goes out at once with the default cover, then again
     * with the fetched cover if the same track is still current when the image arrives. Duration
     * is stored in seconds and converted to milliseconds, for example 215 becomes 215000. The
     * NOTIFY_NEW_TRACK broadcast is sent even when currentTrack is null, and then carries a null
     * track.
     */
    private void updateMetadata() {
        if (currentTrack != null) {
            final Audio audio = currentTrack;
            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.artist);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title);
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, PlayerArtwork.getDefaultCover());
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.duration * 1000);
            mediaSession.setMetadata(metadata.build());
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(getPlaybackStateCode(), player.getCurrentPosition(), 1).build());
            if (!state.equals(PlayerState.IDLE) && currentTrack != null)
                notificationManager.notify(ID, buildNotification());
            if (audio.thumbUrl != null) {
                DataSubscriber<CloseableReference<CloseableImage>> imageListener = new DataSubscriber<CloseableReference<CloseableImage>>() {

                    @Override
                    public void onNewResult(DataSource<CloseableReference<CloseableImage>> result) {
                        // Fresco can deliver intermediate results; only the final one is used.
                        if (!result.isFinished()) {
                            return;
                        }

                        // the track may have changed while the cover was loading
                        if (PlayerService.this.currentTrack == null || !PlayerService.this.currentTrack.equals(audio))
                            return;

                        CloseableReference<CloseableImage> pipelineRef = result.getResult();

                        if (pipelineRef != null) {
                            // The clone is this code's own reference to the decoded image. Both
                            // references are closed in finally so the pipeline can release the
                            // image whether or not the metadata update succeeds.
                            final CloseableReference<CloseableImage> imageReference = pipelineRef.clone();
                            try {
                                final Bitmap bitmap = ((CloseableBitmap) imageReference.get()).getUnderlyingBitmap();
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    // The session is taken from the service instance held by
                                    // PlayerController rather than from this service's own field.
                                    MediaSessionCompat mediaSession = PlayerController.getPlayerService().getMediaSession();
                                    MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
                                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayerService.this.currentTrack.artist);
                                    metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayerService.this.currentTrack.title);
                                    metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                                    metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, PlayerService.this.currentTrack.duration * 1000);
                                    mediaSession.setMetadata(metadata.build());
                                    if (!PlayerService.this.state.equals(PlayerState.IDLE) && PlayerService.this.currentTrack != null)
                                        PlayerService.this.notificationManager.notify(ID, PlayerService.this.buildNotification());
                                }
                            } finally {
                                pipelineRef.close();
                                imageReference.close();
                            }
                        }

                    }

                    @Override
                    public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> result) {
                    }

                    @Override
                    public void onFailure(DataSource<CloseableReference<CloseableImage>> result) {
                    }

                    @Override
                    public void onCancellation(DataSource<CloseableReference<CloseableImage>> result) {
                    }
                };
                // The thumbnail URL is passed through CoverUrlResolver before fetching.
                String url = CoverUrlResolver.resolveCoverUrl(audio.thumbUrl);
                loadArtwork(this, Uri.parse(url), imageListener);
            }
        }

        Intent intent = new Intent(ACTION_NOTIFY_NEW_TRACK);
        intent.putExtra("track", currentTrack);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Subscribing with Runnable::run as executor runs the subscriber callbacks directly on
     * whichever thread Fresco delivers them.
     */
    public void loadArtwork(Context context, Uri uri, DataSubscriber<CloseableReference<CloseableImage>> cb) {
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri).build(), context).subscribe(cb, Runnable::run);
    }

    /**
     * Commands go through the session's transport controls, so notification buttons take the same
     * SessionCallback path as headset buttons and system controls. The intent is ignored while no
     * session exists.
     */
    private void handlePlaybackIntent(Intent intent) {
        if (mediaSession == null) return;
        MediaControllerCompat.TransportControls controller = mediaSession.getController().getTransportControls();
        int command = intent.getIntExtra("playback", PLAYBACK_PLAY);
        switch (command) {
            case PLAYBACK_PLAY:
                controller.play();
                break;
            case PLAYBACK_PAUSE:
                controller.pause();
                break;
            case PLAYBACK_NEXT:
                controller.skipToNext();
                break;
            case PLAYBACK_PREV:
                controller.skipToPrevious();
                break;
            case PLAYBACK_STOP:
                controller.stop();
                break;
        }
    }

    // ---------------------PlayerEventListener------------------------------------


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // IDLE only clears readiness. READY applies and then clears any pending seek, derives the
        // logical state from playWhenReady, returns to the foreground when playing, and marks the
        // current track as prepared. It also queues the track for caching when auto-cache is on
        // and the track is not cached yet.
        if (playbackState == STATE_IDLE) {
            isPlayerReady = false;
        } else if (playbackState == STATE_READY) {
            if (pendingSeekMs != -1) {
                player.seekTo(pendingSeekMs);
                pendingSeekMs = -1;
            }
            state = playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED;
            updatePlaybackState();
            if (playWhenReady) startForeground(ID, buildNotification());
            isPlayerReady = true;
            preparedTrack = currentTrack;
            if (AppSettings.isAutoCache() && !MusicCache.isTrackCached(currentTrack))
                PlayerController.cacheTracks(Collections.singletonList(currentTrack));
        } else if (playbackState == STATE_ENDED) {
            // End of track is acted on only while the logical state is PLAYING. In RepeatMode.ONCE
            // the same track restarts from 0.
            if (tracks == null || state != PlayerState.PLAYING) {
                return;
            }
            if (repeatMode == RepeatMode.ONCE) {
                player.seekTo(0);
                startPlayback();
                return;
            }
            // Example: with queue [A,B,C], B ending moves to C. C ending with autoStart and
            // PLAYLIST mode wraps to A through skipNext, whose podcast branch seeks instead of
            // switching. Any other mode, or autoStart false, leaves the player ended. A
            // single-item queue always stops.
            final int currentIndex = getQueue().indexOf(currentTrack);
            if (getQueue().size() == 1) {
                stopPlayback();
            } else if (currentIndex == getQueue().size() - 1) {
                if (autoStart) {
                    if (repeatMode == RepeatMode.DISABLED)
                        stopPlayback();
                    else if (repeatMode == RepeatMode.PLAYLIST)
                        skipNext();
                }
            } else {
                currentTrack = getQueue().get(currentIndex + 1);
                updateMetadata();
                isPlayerReady = false;
                player.stop(true);
                startPlayback();
            }
        }
    }

    /**
     * onBind returns this binder. getService is package-private, so only classes in this package
     * can reach the service instance directly.
     */
    class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, returns early without
        // building a media session.
        if (intent == null) return START_NOT_STICKY;
        // Notification button intents only dispatch the command; they must not recreate the
        // session or post another ticker.
        if (intent.getAction() != null && intent.getAction().equals(ACTION_PLAYER_PLAYBACK)) {
            handlePlaybackIntent(intent);
            return START_NOT_STICKY;
        }
        // Any other start intent builds a new media session that handles media buttons, transport
        // controls and queue commands, goes to the foreground, and starts the progress ticker. It
        // then announces ACTION_PLAYER_STARTED and asks to be restarted if killed.
        mediaSession = new MediaSessionCompat(this, "player");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mediaSession.setCallback(new SessionCallback());
        notificationManager = NotificationManagerCompat.from(this);
        startForeground(ID, buildNotification());
        // The ticker is kept in a field so onDestroy can remove it from the handler.
        handler.post(progressTicker = new PlayerTicker());
        Logger.log("sova", "Start playerservice!");
        SVApp.instance.sendBroadcast(new Intent(ACTION_PLAYER_STARTED));
        return START_STICKY;
    }

    /**
     * Maps session commands onto the service's own methods. Media buttons, system media controls
     * and notification buttons (through handlePlaybackIntent) all arrive here.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onSeekTo(long pos) {
            // This seek is applied at once, unlike ACTION_PLAYER_SEEK, which defers it until the
            // player is ready.
            player.seekTo(pos);
            updatePlaybackState(pos);
        }

        @Override
        public void onStop() {
            stopPlayback();
        }

        @Override
        public void onPlay() {
            startPlayback();
        }

        @Override
        public void onPause() {
            pausePlayback();
        }

        @Override
        public void onSkipToNext() {
            skipNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipPrevious();
        }

    }

    @Override
    public void onDestroy() {
        // The session may still be null if no start intent ever set it up. The receiver registered
        // in onCreate is unregistered, the ticker is removed from the handler, and the player is
        // released.
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        unregisterReceiver(commandReceiver);
        abandonAudioFocus();
        handler.removeCallbacks(progressTicker);
        player.release();
    }

    /**
     * Runs on handler every 500 ms. It reports position and duration only while the player is
     * ready with a current track, and reschedules itself regardless, so it keeps running until
     * onDestroy removes it.
     */
    private class PlayerTicker implements Runnable {

        @Override
        public void run() {
            if(isPlayerReady && player.getPlaybackState() == STATE_READY && currentTrack != null)
                for (PlayerListener listener : progressListeners) {
                    listener.onProgress(player.getCurrentPosition(), currentTrack.getDurationMs());
                }
            handler.postDelayed(this, 500);
        }
    }

    /**
     * Dispatches the app's command broadcasts by action. A broadcast without an action is ignored.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction() == null) return;
            switch (i.getAction()) {
                case ACTION_UPDATE_TRACKS:
                    String[] ids = i.getStringArrayExtra("tracks");
                    autoStart = i.getBooleanExtra("is_full", true);
                    currentPlaylist = i.getStringExtra("current_playlist");
                    final int index = i.getIntExtra("current_index", 0);
                    if (ids == null) break;
                    // The new ids count as the loaded playlist only if they match the current
                    // tracks' unique keys one by one, in order. Example: ids ["1_2","1_3"] against
                    // tracks with those keys only switches to current_index and plays, with no
                    // lookup request.
                    boolean playlistCached = ids.length == tracks.size();
                    if (playlistCached) {
                        for (int a = 0; a < ids.length; ++a) {
                            if (!tracks.get(a).getUniqueKey().equals(ids[a])) {
                                playlistCached = false;
                                break;
                            }
                        }
                    }
                    if (playlistCached) {
                        isPlayerReady = false;
                        state = PlayerState.PLAYING;
                        currentTrack = tracks.get(index);
                        startPlayback();
                        break;
                    }
                    // Otherwise the tracks are looked up by id, and the result replaces the queue
                    // through setTracks at the requested index.
                    new TrackLookupRequest(ids).exec(new ApiCallback() {
                        @Override
                        public void onSuccess(Object res) {
                            onTracks((List<Audio>) res);
                        }

                        public void onTracks(List<Audio> tracks) {
                            setTracks(tracks, index);
                        }

                        @Override
                        public void onFailed(final Exception e) {
                            // offline: play the cached tracks if every one of them was requested
                            if (!LongPollManager.isNetworkAvailable()) {
                                // Keys are built as ownerId_audioId, with _accessKey appended only
                                // when it is non-empty. Example: owner 5, audio 7 and an empty key
                                // give "5_7"; key "k" gives "5_7_k". Each cached track must appear
                                // among the requested ids. Extra requested ids do not block
                                // playback, but the requested track must itself be cached,
                                // otherwise cachedIndex stays -1 and nothing plays.
                                final List<Audio> mCached = MusicCache.getCachedTracks();
                                boolean available = true;
                                for (Audio cached : mCached) {
                                    boolean found = false;
                                    for (String id : ids) {
                                        if (id.equals(cached.ownerId + "_" + cached.audioId + (cached.accessKey.isEmpty() ? "" : ("_" + cached.accessKey)))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) continue;
                                    available = false;
                                    break;
                                }
                                if (available) {
                                    int cachedIndex = -1;
                                    for (int a = 0; a < mCached.size(); ++a) {
                                        Audio cached = mCached.get(a);
                                        if (ids[index].equals(cached.ownerId + "_" + cached.audioId + (cached.accessKey.isEmpty() ? "" : ("_" + cached.accessKey)))) {
                                            cachedIndex = a;
                                            break;
                                        }
                                    }
                                    final int playIndex = cachedIndex;
                                    if (playIndex != -1)
                                        UiHelper.mainHandler.post(() -> playTracks(mCached, playIndex));
                                }

                            }
                            e.printStackTrace();
                        }

                        // The whole cached list becomes the queue, and playback starts at the
                        // index of the requested track.
                        private void playTracks(List<Audio> tracks_, int index) {
                            tracks = tracks_;
                            currentTrack = tracks.get(index);
                            state = PlayerState.PLAYING;
                            isPlayerReady = false;
                            startPlayback();
                        }
                    });
                    break;
                case ACTION_SET_NEW_STATE:
                    // The extra is stored in state before dispatching, so each of the called
                    // methods starts from the new value.
                    state = (PlayerState) i.getSerializableExtra("state");
                    switch (state) {
                        case IDLE:
                            stopPlayback();
                            break;
                        case PLAYING:
                            startPlayback();
                            break;
                        case PAUSED:
                            pausePlayback();
                            break;
                    }
                    break;
                case ACTION_REQUEST_STATE_AND_TRACK:
                    // Re-sends the current track and state so a newly shown screen can sync.
                    updateMetadata();
                    updatePlaybackState();
                    break;
                case ACTION_PLAYER_DISMISSED:
                    stopPlayback();
                    break;
                case ACTION_PLAYER_PLAYBACK:
                    handlePlaybackIntent(i);
                    break;
                case ACTION_PLAYER_SEEK:
                    // The extra is in seconds and converted to milliseconds, for example 90
                    // becomes 90000. It is held in pendingSeekMs until the next READY if the
                    // player is not ready yet.
                    int toSeek = i.getIntExtra("seek_second", 0);
                    if (isPlayerReady)
                        player.seekTo(toSeek * 1000);
                    else
                        pendingSeekMs = toSeek * 1000;
                    break;
                case ACTION_PLAYER_UPDATE_MY_STATUS:
                    // With "my" false the current item is removed, and with true it is added.
                    // Podcast episodes only flip the favorite flag and rebroadcast the id on the
                    // main thread.
                    boolean my = i.getBooleanExtra("my", false);
                    if (!my) {
                        final Audio track = currentTrack;
                        if(track.podcast)
                            new RemovePodcastEpisode(currentTrack.ownerId, currentTrack.audioId).exec(new ApiCallback() {
                                @Override
                                public void onSuccess(Object res) {
                                    onDone((Void) res);
                                }

                                public void onDone(Void res) {
                                    currentTrack.favorite = false;
                                    UiHelper.mainHandler.post(() -> refreshState());
                                }

                                private void refreshState() {
                                    updateTrackId();
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        else
                            new TrackRemoveRequest(track).exec(new ApiCallback() {
                                @Override
                                public void onSuccess(Object res) {
                                    onDone((Void) res);
                                }

                                public void onDone(Void res) {
                                    // A single-track queue stops. Otherwise skipNext runs before
                                    // the removal, because it finds the next track by the removed
                                    // track's index in the queue.
                                    if(tracks.size() == 1)
                                        stopPlayback();
                                    else {
                                        skipNext();
                                        tracks.remove(track);
                                    }
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    } else {
                        if(currentTrack.podcast)
                            new AddPodcastEpisode(currentTrack.ownerId, currentTrack.audioId).exec(new ApiCallback() {
                                @Override
                                public void onSuccess(Object res) {
                                    onDone((Void) res);
                                }

                                public void onDone(Void res) {
                                    currentTrack.favorite = true;
                                    UiHelper.mainHandler.post(() -> refreshState());
                                }

                                private void refreshState() {
                                    updateTrackId();
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        else
                            new TrackAddRequest(currentTrack).exec(new ApiCallback() {
                                @Override
                                public void onSuccess(Object res) {
                                    onId((Integer) res);
                                }

                                public void onId(Integer newId) {
                                    handler.post(() -> applyId(newId));
                                }

                                // The current track takes the id returned by the add request and
                                // the current account as its owner. The new id is then broadcast
                                // through updateTrackId.
                                private void applyId(Integer newId) {
                                    currentTrack.audioId = newId;
                                    currentTrack.ownerId = AccountManager.getCurrentId();
                                    updateTrackId();
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    }
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    // Pauses when the system reports that audio output is becoming noisy, for
                    // example when headphones are unplugged.
                    pausePlayback();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered as not exported. The player, the user-agent data source
        // factory and the handler are created here, so they exist before onStartCommand. The
        // handler is bound to the looper of the thread running onCreate.
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_TRACKS);
        filter.addAction(ACTION_SET_NEW_STATE);
        filter.addAction(ACTION_REQUEST_STATE_AND_TRACK);
        filter.addAction(ACTION_PLAYER_DISMISSED);
        filter.addAction(ACTION_PLAYER_SEEK);
        filter.addAction(ACTION_PLAYER_PLAYBACK);
        filter.addAction(ACTION_PLAYER_UPDATE_MY_STATUS);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        player = new SimpleExoPlayer.Builder(this).build();
        player.addListener(this);
        dataSourceFactory = new DefaultDataSourceFactory(this, APIExecutor.getFullAgent());
        handler = new Handler(Looper.myLooper());
    }

    /**
     * The middle action toggles between play and pause by state. In any other state it shows the
     * pause icon with a null intent. Title and text fall back to the no_artist string until a
     * track and session metadata exist. The compact view shows actions 0, 1 and 2, which are
     * previous, play/pause and next in the order added below. Swiping the notification away
     * broadcasts PLAYER_DISMISSED, which stops playback.
     */
    private Notification buildNotification() {
        PendingIntent pause = null;
        int pauseRes;
        switch (state) {
            case PAUSED:
                pause = getPlaybackPendingIntent(PLAYBACK_PLAY);
                pauseRes = R.drawable.exo_controls_play;
                break;
            case PLAYING:
                pause = getPlaybackPendingIntent(PLAYBACK_PAUSE);
                pauseRes = R.drawable.exo_controls_pause;
                break;
            default:
                pauseRes = R.drawable.exo_controls_pause;
        }
        String artist = getResources().getString(R.string.no_artist);
        String title = artist;
        MediaDescriptionCompat description = null;
        Bitmap art = null;
        if (mediaSession.getController().getMetadata() != null) {
            description = mediaSession.getController().getMetadata().getDescription();
            art = mediaSession.getController().getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_PLAYER)
                .setShowWhen(false)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true).setCancelButtonIntent(getPlaybackPendingIntent(PLAYBACK_STOP)))
                .setSmallIcon(state.equals(PlayerState.PLAYING) ? R.drawable.exo_controls_play : R.drawable.exo_controls_pause)
                .setShowWhen(false)
                .setContentTitle(currentTrack == null || description == null ? title : description.getTitle())
                .setContentText(currentTrack == null || description == null ? artist : description.getSubtitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, MainActivity.getOpenPlayerIntent(), PendingIntent.FLAG_IMMUTABLE))
                .setSubText(getResources().getString(R.string.playback_status))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (art != null) {
            builder.setLargeIcon(art);
        } else {
            builder.setLargeIcon(PlayerArtwork.getDefaultCover());
        }
        builder.addAction(R.drawable.exo_controls_previous, "previous", getPlaybackPendingIntent(PLAYBACK_PREV));
        builder.addAction(pauseRes, "pause", pause);
        builder.addAction(R.drawable.exo_controls_next, "next", getPlaybackPendingIntent(PLAYBACK_NEXT));
        PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PLAYER_DISMISSED), PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(cancelIntent);
        return builder.build();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Does nothing below API 26. Otherwise it creates the low-importance player channel without
     * vibration or lights and assigns it to the music channel group.
     */
    public static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        CharSequence name = SVApp.instance.getResources().getString(R.string.player_channel_name);
        String description = SVApp.instance.getResources().getString(R.string.playback_controller);
        NotificationChannel channel = new NotificationChannel(CHANNEL_PLAYER, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.setGroup(CHANNEL_GROUP_MUSIC);
        channel.enableLights(false);
        NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the broadcast form of a playback command, which commandReceiver handles in its
     * ACTION_PLAYER_PLAYBACK case. getPlaybackPendingIntent instead targets the service through
     * onStartCommand.
     */
    protected static Intent buildPlaybackIntent(int command) {
        Intent intent = new Intent(PlayerService.ACTION_PLAYER_PLAYBACK);
        intent.putExtra("playback", command);
        return intent;
    }

    protected static PendingIntent getPlaybackPendingIntent(int command) {
        Intent intent = new Intent(SVApp.instance, PlayerService.class);
        intent.setAction(ACTION_PLAYER_PLAYBACK);
        intent.putExtra("playback", command);
        // The command doubles as the request code. PendingIntents that differ only in extras would
        // otherwise be treated as the same, so every button would send the same command.
        return PendingIntent.getService(SVApp.instance, command, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * For podcasts, while the position is below duration plus 1.5 s, this jumps 10 s ahead instead
     * of changing episode. Example: a 600 s episode at 300000 ms seeks to 310000. Otherwise the
     * last index wraps to 0 and any other index advances by one. A track missing from the queue
     * gives index -1, which becomes 0 when the queue has more than one item.
     */
    private void skipNext() {
        List<Audio> list = getQueue();
        // podcasts skip forward by 10 seconds instead of switching episodes
        if (currentTrack.podcast && player.getCurrentPosition() < (currentTrack.duration * 1000L) + 1500L) {
            player.seekTo(player.getCurrentPosition() + 10000L);
            return;
        }
        int pos = list.indexOf(currentTrack);
        if (pos == list.size() - 1) pos = 0;
        else if (list.size() > 1) ++pos;
        currentTrack = list.get(pos);
        isPlayerReady = false;
        player.stop(true);
        startPlayback();
    }

    /**
     * Past the first 1.5 s, a music track restarts from 0 and a podcast jumps back 10 s. Within
     * the first 1.5 s, both move to the previous item, wrapping from the first to the last.
     * Example: music at 4000 ms restarts; at 800 ms on index 0 of a five-item queue, index 4
     * plays.
     */
    private void skipPrevious() {
        List<Audio> list = getQueue();
        if(currentTrack.podcast) {
            if (player.getCurrentPosition() > 1500) {
                player.seekTo(player.getCurrentPosition() - 10000L);
            } else {
                int pos = list.indexOf(currentTrack);
                if (pos == 0) pos = list.size() - 1;
                else if (list.size() > 1) --pos;
                currentTrack = list.get(pos);
                isPlayerReady = false;
                player.stop(true);
                startPlayback();
            }
            return;
        }
        if (player.getCurrentPosition() > 1500) {
            player.seekTo(0);
        } else {
            int pos = list.indexOf(currentTrack);
            if (pos == 0) pos = list.size() - 1;
            else if (list.size() > 1) --pos;
            currentTrack = list.get(pos);
            isPlayerReady = false;
            player.stop(true);
            startPlayback();
        }
    }

    /**
     * Returns ExoPlayer's duration in milliseconds, which is C.TIME_UNSET while the duration is
     * unknown.
     */
    public long getDuration() {
        return player.getDuration();
    }

    /**
     * Returns how far the current media is buffered, in milliseconds, as reported by ExoPlayer.
     */
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }
}
