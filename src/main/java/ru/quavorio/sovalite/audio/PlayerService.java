/*
 * Runs audio playback as an Android service. Other parts of the app send broadcasts to
 * commandReceiver: a new track list, a state change, a seek, a playback command, or a change to
 * the user's audios status. The receiver updates tracks and currentTrack and calls play, pause,
 * stop or the skip methods. play resolves the track if needed, and loadCurrentSource prepares an
 * HLS or progressive source on the AudioEngine. The engine's onPlayerStateChanged callbacks then
 * set state, isPlayingNow and playingTrack, and advance through the queue when a track ends. Each
 * change goes back out through notifyState and updateMetadata, which update the media session,
 * rebuild the notification and broadcast state or track. onStartCommand creates mediaSession and
 * notificationManager and starts the 500 ms progress timer, so most paths need it to have run
 * first.
 */
package ru.quavorio.sovalite.audio;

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

import androidx.core.app.k;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;

import unnamed.AddBookmarkRequest;
import unnamed.AddTrackRequest;
import unnamed.AppDataReaderFactory;
import unnamed.AppSettings;
import unnamed.AudioEngine;
import unnamed.AudioEngineFactory;
import unnamed.DataReader;
import unnamed.DecodedBitmap;
import unnamed.DeleteTrackRequest;
import unnamed.ExtractorProvider;
import unnamed.FetchResult;
import unnamed.FetchSubscriber;
import unnamed.GetTracksRequest;
import unnamed.HlsStreamSource;
import unnamed.ImageLoader;
import unnamed.ImageRequestSpec;
import unnamed.Logger;
import unnamed.MainThread;
import unnamed.NetworkState;
import unnamed.NotificationStyles;
import unnamed.PlaybackEvents;
import unnamed.ProgressiveStreamSource;
import unnamed.RemoveBookmarkRequest;
import unnamed.SharedRef;
import unnamed.StandardExtractorProvider;
import unnamed.StreamSource;
import unnamed.Track;
import unnamed.TrackCache;
import unnamed.TrackResolver;
import unnamed.TrackUrls;
import unnamed.UserSession;

/**
 * Service-based player. Supports notifications, headphones buttons and long-running playback.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackEvents.Listener {

    /**
     * Binder that gives bound clients this service
     */
    class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so a bound client calls public methods such
         * as playTracks, getQueue, setShuffle and addListeners directly on it.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Service lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        /* Register an intent from app */
        IntentFilter filter = new IntentFilter(BROADCAST_INTENT_UPDATE_TRACKS);
        // Each app action added here reaches its case in commandReceiver's switch; an action
        // missing from the filter never arrives there.
        filter.addAction(BROADCAST_INTENT_CHANGE_STATE);
        filter.addAction(BROADCAST_INTENT_REQUEST_STATE);
        filter.addAction(BROADCAST_INTENT_DISMISSED);
        filter.addAction(BROADCAST_INTENT_SEEK);
        filter.addAction(BROADCAST_INTENT_COMMAND);
        filter.addAction(BROADCAST_INTENT_UPDATE_MY_STATUS);
        /* ...but also from headphones */
        filter.addAction(BECOMING_NOISY);
        // From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
        // exported, and RECEIVER_NOT_EXPORTED shuts out broadcasts from other apps; earlier
        // versions lack the flag and take the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(commandReceiver, filter);
        /* Instantiate player */
        player = AudioEngineFactory.create(this);
        // Registering the service as listener makes onPlayerStateChanged receive the engine's
        // numeric states, which drive isPlayingNow, pending seeks and the move to the next track.
        player.addListener(this);
        // One reader factory is shared by every HLS and progressive source built in
        // loadCurrentSource.
        dataSourceFactory = new AppDataReaderFactory(
                this, APIExecutor.getFullAgent());
        // A service's onCreate runs on the main thread, so this handler posts there; timer ticks,
        // resolve callbacks and track-id updates go through it to touch player state on that
        // thread.
        mainHandler = new Handler(Looper.myLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the same LocalBinder each time. Binding alone creates no media session
        // or notification, since only onStartCommand does that.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. The timer is cancelled so no further progress
        // ticks get posted after the service is gone.
        unregisterReceiver(commandReceiver);
        progressTimer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service. Nothing is set up
        // for it, and the service asks not to be recreated again.
        if (intent == null)
            return Service.START_NOT_STICKY;
        // Notification buttons start the service with this action (see playbackPendingIntent).
        // Such starts only forward the command and skip the setup below, so a button press neither
        // requests focus nor builds another session.
        if (intent.getAction() != null && intent.getAction().equals(BROADCAST_INTENT_COMMAND)) {
            /* If started with a playback action (e.g. from notification), just handle a button press */
            handlePlaybackIntent(intent);
            return Service.START_NOT_STICKY;
        }
        // Playback goes ahead only when audio focus is granted. Otherwise the service stops itself
        // before any session or notification exists.
        if (!requestAudioFocus()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // A new session is made on every start that passes the focus check. notifyState,
        // updateMetadata and buildNotification all read it, and handlePlaybackIntent does nothing
        // while it is still null.
        mediaSession = new MediaSessionCompat(this, "player");
        // Passes the media-button, transport-control and queue-command flags to the session.
        mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // SessionCallback routes session commands (seek, stop, play, pause, next, previous) into
        // this service's own methods.
        mediaSession.a(new SessionCallback());

        notificationManager = k.a(this);
        /* Start as a foreground service with the player's notification. */
        startForeground(NOTIFICATION_ID, buildNotification());
        // The first tick comes at once, then one every 500 ms. Each tick only posts notifyProgress
        // to the main thread.
        progressTimer.schedule(new PositionUpdater(), 0, 500L);
        Logger.debug("sova", "Start playerservice!");
        // Announces through the application context that the player is up, after the session and
        // notification are in place.
        SVApp.instance.sendBroadcast(new Intent(PLAYER_STARTED));
        // START_STICKY asks the system to recreate the service if it is killed; such a restart
        // brings the null intent handled at the top.
        return Service.START_STICKY;
    }

    /**
     * Constants
     */
    public static final int NOTIFICATION_ID = 752937;

    /**
     * The same id names the channel created in createNotificationChannel2 and the channel
     * buildNotification builds for, so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "player";
    /* To send a new track list to the player from another part of app */
    public static final String BROADCAST_INTENT_UPDATE_TRACKS = "ru.quavorio.sovalite.action.UPDATE_TRACKS";
    /* Player notifies all application subsystems that it is started */
    public static final String PLAYER_STARTED = "ru.quavorio.sovalite.action.PLAYER_STARTED";
    /* ... that its state changed */
    public static final String BROADCAST_INTENT_NEW_STATE = "ru.quavorio.sovalite.action.NOTIFY_NEW_PLAYER_STATE";
    /* ... that current track changed */
    public static final String BROADCAST_INTENT_NEW_TRACK = "ru.quavorio.sovalite.action.NOTIFY_NEW_TRACK";
    /* To change player's state (play/pause) from other parts of application */
    public static final String BROADCAST_INTENT_CHANGE_STATE = "ru.quavorio.sovalite.action.SET_NEW_STATE";
    /* ..to request state and current track */
    public static final String BROADCAST_INTENT_REQUEST_STATE = "ru.quavorio.sovalite.action.REQUEST_STATE_AND_TRACK";
    /* .. to update my audios status */
    public static final String BROADCAST_INTENT_UPDATE_MY_STATUS = "ru.quavorio.sovalite.action.PLAYER_UPDATE_MY_STATUS";
    /* .. update current track id if it's changed */
    public static final String BROADCAST_INTENT_UPDATE_TRACK_ID = "ru.quavorio.sovalite.action.PLAYER_UPDATE_TRACK_ID";
    /* Player destroys itself by user request */
    public static final String BROADCAST_INTENT_DISMISSED = "ru.quavorio.sovalite.action.PLAYER_DISMISSED";
    /**
     * Seek track
     */
    public static final String BROADCAST_INTENT_SEEK = "ru.quavorio.sovalite.action.PLAYER_SEEK";
    /**
     * Send playback command
     */
    public static final String BROADCAST_INTENT_COMMAND = "ru.quavorio.sovalite.action.PLAYER_PLAYBACK";

    /* Sent by the system when audio output is about to become noisy (e.g. headphones unplugged) */
    public static final String BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";

    /**
     * Playback commands
     */

    public static final int PLAYBACK_COMMAND_PLAY = 0;
    /**
     * Together with PLAY = 0 above, these are the values of the "playback" extra. Each also serves
     * as the PendingIntent request code in playbackPendingIntent, which keeps the five button
     * intents apart.
     */
    public static final int PLAYBACK_COMMAND_PAUSE = 1;
    public static final int PLAYBACK_COMMAND_NEXT = 2;
    public static final int PLAYBACK_COMMAND_PREVIOUS = 3;
    public static final int PLAYBACK_COMMAND_STOP = 4;

    /**
     * Player states
     */

    private ru.quavorio.sovalite.audio.PlayerManager.PlayerState state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE;

    /**
     * Read from the "is_full" extra, and true when the extra is absent. At the end of the last
     * track, only a full list lets repeatMode decide between stopping and wrapping; otherwise
     * nothing happens there.
     */
    protected boolean isFull;

    /**
     * Extractor provider handed to each progressive source; HLS sources are built without it.
     */
    private ExtractorProvider loadControl = new StandardExtractorProvider();
    private AudioEngine player;
    private DataReader.Factory dataSourceFactory;
    private String currentPlaylist;
    /**
     * Intent receiver
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        // A receiver registered without a handler runs on the main thread. Each case reads its own
        // extras, and an unknown action falls through the switch untouched.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case BROADCAST_INTENT_UPDATE_TRACKS:
                    /* Receive a list of track ids to play */
                    final String[] neededTracks = intent.getStringArrayExtra("tracks");
                    // is_full and current_playlist are stored before the null check, so they
                    // change even when the intent carries no track list.
                    isFull = intent.getBooleanExtra("is_full", true);
                    currentPlaylist = intent.getStringExtra("current_playlist");
                    // current_index defaults to 0. It indexes the loaded list in the same-list
                    // case and the requested ids in the offline case.
                    final int index = intent.getIntExtra("current_index", 0);
                    if (neededTracks == null) {
                        break;
                    }
                    // The lists count as equal only if they have the same length and every full id
                    // matches in order. For example, requested [a,b] against a loaded [b,a]
                    // differs and leads to a reload.
                    boolean equals = neededTracks.length == tracks.size();
                    if (equals) {
                        for (int i = 0; i < neededTracks.length; i++) {
                            if (!tracks.get(i).getFullId().equals(neededTracks[i])) {
                                equals = false;
                                break;
                            }
                        }
                    }
                    /* If the same list is already loaded, do not reload it */
                    if (equals) {
                        // Same list, so there is no fetch. Clearing isPlayingNow keeps play() off
                        // its resume path, so the chosen index loads fresh even if it is the track
                        // already playing.
                        isPlayingNow = false;
                        state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING;
                        currentTrack = tracks.get(index);
                        play();
                        break;
                    }
                    /* Start loading tracks with given IDs */
                    new GetTracksRequest(neededTracks).exec(new ru.quavorio.sovalite.core.api.ApiCallback<List<Track>>() {
                        @Override
                        public void onSuccess(List<Track> result) {
                            playTracks(result, index);
                        }

                        @Override
                        public void onFailed(Exception e) {
                            /* Offline: play the cached tracks if every one of them was requested */
                            if (!NetworkState.isOnline()) {
                                List<Track> loaded = TrackCache.getAll();
                                boolean allRequested = true;
                                for (Track cached : loaded) {
                                    boolean found = false;

                                    for (String id : neededTracks) {
                                        // A cached track's id is rebuilt as owner_id, plus
                                        // _accessKey when the key is not empty, to compare with
                                        // the requested strings. For example, owner 5, id 7 and
                                        // key k give 5_7_k.
                                        if (id.equals(cached.ownerId + "_" + cached.id + (cached.accessKey.isEmpty() ? "" : "_" + cached.accessKey))) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found) continue;

                                    allRequested = false;
                                    break;
                                }
                                // Searches the cache for the requested current id. The loop keeps
                                // the last match, and -1 means that track is not cached.
                                int loadedIndex = -1;
                                for (int i = 0; i < loaded.size(); i++)
                                    if (loaded.get(i).getFullId().equals(neededTracks[index])) loadedIndex = i;
                                final int playIndex = loadedIndex;
                                // Both conditions must hold to play. The queue then becomes the
                                // whole cached list in cache order, not the requested order, which
                                // is why playIndex is searched for rather than reused.
                                if (allRequested && playIndex != -1)
                                    MainThread.handler.post(() -> onTracksLoaded(loaded, playIndex));
                            }
                            e.printStackTrace();
                        }

                        private void onTracksLoaded(List<Track> loaded, int playIndex) {
                            tracks = loaded;
                            currentTrack = tracks.get(playIndex);
                            state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING;
                            isPlayingNow = false;
                            play();
                        }
                    });

                    break;
                case BROADCAST_INTENT_CHANGE_STATE:
                    /* Set new player state */
                    state = (ru.quavorio.sovalite.audio.PlayerManager.PlayerState) intent.getSerializableExtra("state");
                    switch (state) {
                        case IDLE:
                            stop();
                            break;
                        case PLAYING:
                            play();
                            break;
                        case PAUSED:
                            pause();
                            break;
                    }
                    break;
                case BROADCAST_INTENT_REQUEST_STATE:
                    /* Re-send current track and state */
                    updateMetadata();
                    notifyState();
                    break;
                case BROADCAST_INTENT_DISMISSED:
                    // buildNotification attaches a broadcast PendingIntent with this action, which
                    // ends here in a full stop().
                    stop();
                    break;
                case BROADCAST_INTENT_COMMAND:
                    handlePlaybackIntent(intent);
                    break;
                case BROADCAST_INTENT_SEEK:
                    // seek_second is in seconds, so 42 becomes 42000 ms. With a source loaded the
                    // seek happens now; otherwise it waits in pendingSeekMs until the engine
                    // reports ready.
                    int second = intent.getIntExtra("seek_second", 0);
                    if (isPlayingNow) player.seekTo((long) (second * 1000));
                    else pendingSeekMs = second * 1000;
                    break;
                case BROADCAST_INTENT_UPDATE_MY_STATUS:
                    /* 'my' is the requested status: false removes the track (or its bookmark),
                     * true adds it. */
                    final Track track = currentTrack;
                    if (!intent.getBooleanExtra("my", false)) {
                        if (currentTrack.isPodcast) {
                            new RemoveBookmarkRequest(currentTrack.ownerId, currentTrack.id).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // The bookmark flag is set on currentTrack at callback time,
                                    // and the id-changed broadcast is posted to the main thread.
                                    currentTrack.isBookmarked = false;
                                    MainThread.handler.post(() -> notifyTrackIdChanged());
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            new DeleteTrackRequest(track).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    /* If the only track is removed, stop; otherwise move to the next one */
                                    if (tracks.size() == 1)
                                        stop();
                                    else {
                                        // skipNext runs before the removal, so its indexOf still
                                        // finds the current track and computes the next one. Only
                                        // then does the captured track leave the list.
                                        skipNext();
                                        tracks.remove(track);
                                    }
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    } else if (currentTrack.isPodcast) {
                        new AddBookmarkRequest(currentTrack.ownerId, currentTrack.id).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                currentTrack.isBookmarked = true;
                                MainThread.handler.post(() -> notifyTrackIdChanged());
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } else {
                        new AddTrackRequest(currentTrack).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                setTrackId(result);
                            }

                            // The add request yields the id of the user's new copy. The track is
                            // rewritten to that id, with the current user as owner, on the main
                            // thread, and new_id then carries the new id.
                            private void setTrackId(Integer id) {
                                mainHandler.post(() -> {
                                    currentTrack.id = id;
                                    currentTrack.ownerId = UserSession.getUserId();
                                    notifyTrackIdChanged();
                                });
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    break;
                case BECOMING_NOISY:
                    /* Pause on unplug headphones */
                    pause();
                    break;
            }
        }
    };
    /**
     * Media session
     */
    private MediaSessionCompat mediaSession;
    /**
     * Android audio manager
     */
    private AudioManager audioManager;
    /* Whether the player has the current source loaded and ready */
    private boolean isPlayingNow = false;
    /**
     * Track whose source is loaded in the player
     */
    private Track playingTrack;
    /**
     * Selected track
     */
    private Track currentTrack;
    /* The list of tracks to play (played, next in queue etc.). */
    private List<Track> tracks = Collections.emptyList();
    /**
     * Shuffled copy of tracks, with the current track moved to the front, while shuffle is on;
     * empty when it is off. getQueue picks between the two lists.
     */
    private List<Track> shuffledTracks = Collections.emptyList();
    /* The list of listeners to report about playback progress */
    private List<ru.quavorio.sovalite.audio.PlayerManager.PositionListener> listeners = Collections.emptyList();
    /**
     * One timer for the service's lifetime: onStartCommand schedules on it and onDestroy cancels
     * it.
     */
    private Timer progressTimer = new Timer();
    private LocalBinder binder = new LocalBinder();
    private k notificationManager;
    private Handler mainHandler;
    /**
     * Changed only through setShuffle; playTracks applies it again to each new list.
     */
    private boolean shuffled;

    /*
     * Methods called by the other subsystems
     */

    public List<Track> getQueue() {
        // Returns the list field itself, not a copy. skipNext, skipPrevious and the end-of-track
        // code all index into whichever list this gives.
        if (shuffled) {
            return shuffledTracks;
        } else {
            return tracks;
        }
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffled = shuffle;
        // For example, tracks [A,B,C] with B current may shuffle to [C,A,B] and end as [B,C,A].
        // The current track always leads, so playback carries on from it and the rest follows in
        // random order.
        if (shuffle) {
            this.shuffledTracks = new ArrayList<>(tracks);
            Collections.shuffle(this.shuffledTracks);
            shuffledTracks.remove(currentTrack);
            shuffledTracks.add(0, currentTrack);
        } else {
            // Turning shuffle off drops the copy, and getQueue returns tracks again.
            this.shuffledTracks = Collections.emptyList();
        }
    }

    /**
     * Attaches new position listeners.
     *
     * @param listeners - Listeners to attach
     */
    public void addListeners(List<ru.quavorio.sovalite.audio.PlayerManager.PositionListener> listeners) {
        Logger.debug("sova-player-service", "Attach listeners! " + listeners.size());
        // The list replaces any earlier listeners rather than being added to them, and is kept by
        // reference. PositionUpdater walks it on every tick.
        this.listeners = listeners;
    }

    /**
     * Player operations
     */

    /**
     * Request audio focus.
     *
     * @return if request granted
     */
    private boolean requestAudioFocus() {
        // Asks for lasting focus on the music stream. Later focus changes reach this service's
        // onAudioFocusChange.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

    }

    private boolean abandonAudioFocus() {
        // Called from stop() once playback has ended; the result is not used there.
        return (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Set only when a transient focus loss paused a playing track. Regaining focus then resumes
     * only playback this service paused itself, not a pause the user chose.
     */
    private boolean resumeOnFocus;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // For example, a transient loss while playing pauses and sets resumeOnFocus. A later gain
        // in PAUSED state calls play(), which resumes from the kept position.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PAUSED) && resumeOnFocus) {
                    play();
                    resumeOnFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss ends everything through stop(), which also gives up focus and
                // stops the service.
                if (!state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE)) stop();
                break;
            // Only a track that is playing and ready (3) is paused. A buffering or idle engine is
            // left alone, and resumeOnFocus stays unset.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                /* 3: ready */
                if (state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING) &&
                        player.getPlaybackState() == 3) {
                    pause();
                    resumeOnFocus = true;
                }
                break;
        }
    }

    /**
     * Starts playback of the given list.
     *
     * @param newTracks - The list of tracks to play
     * @param index     - The index of track to start with
     */
    public void playTracks(List<Track> newTracks, int index) {
        // The given list is used as is, not copied. setShuffle runs again with the current
        // setting, so the shuffled queue is rebuilt around the new list and the new current track.
        tracks = newTracks;
        currentTrack = tracks.get(index);
        setShuffle(shuffled);
        state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING;
        isPlayingNow = false;
        // Clearing isPlayingNow and stopping the engine first makes the posted play() load the new
        // current track instead of resuming the old one.
        player.stop(true);
        MainThread.handler.post(() -> play());
    }

    public long getPosition() {
        return player.getPosition();
    }

    /**
     * Check if the player service is started
     *
     * @return Is the player running at this time
     */
    public static boolean isServiceRunning() {
        // Scans running services for this class name. getRunningServices is deprecated, hence the
        // suppression below; newer Android versions list only the caller's own services, which
        // covers this lookup.
        ActivityManager manager = (ActivityManager) SVApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            //noinspection deprecation
            if (PlayerService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }


    /**
     * If we need to play new track.
     */
    private void play() {
        // playWhenReady is set first, so even the early return while buffering (2) lets the engine
        // start as soon as data arrives.
        player.setPlayWhenReady(true);
        /* 2: buffering */
        if (player.getPlaybackState() == 2)
            return;
        // Resume path: the loaded source is already the selected track, so playback carries on
        // from the kept position. startForeground returns the service to the foreground that
        // pause() left.
        if (isPlayingNow && Objects.equals(playingTrack, currentTrack)) {
            state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING;
            notifyState();
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // With no track selected there is nothing to load; only playWhenReady has changed.
            if (currentTrack == null)
                return;
            /* Resolve the queue first if the current track needs it, then load the source on the main thread. */
            Runnable loader = () -> loadCurrentSource();
            // When TrackResolver reports the current track needs resolving, the whole queue goes
            // to it. On success or failure, loadCurrentSource then runs on the main thread, so a
            // failed resolve still tries the track as it stands.
            if (TrackResolver.needsResolve(currentTrack)) {
                TrackResolver.resolve(tracks, new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onLoaded(result);
                    }

                    public void onLoaded(Void v) {
                        mainHandler.post(loader);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        mainHandler.post(loader);
                    }
                });
            } else {
                loader.run();
            }
        }
    }

    private void loadCurrentSource() {
        /* Check if there is already cached copy of the track */
        Track cacheTrack = TrackCache.find(currentTrack.ownerId, currentTrack.id);
        boolean fileExists = cacheTrack != null && cacheTrack.downloaded &&
                new File(cacheTrack.localFile.getPath()).exists();
        /* Create new source from URL and play. */
        StreamSource source;
        String url = TrackUrls.getStreamUrl(currentTrack);
        // HLS is chosen only for an index.m3u8 URL with no usable cached file. Any other URL, or
        // an HLS track with a cached file, gets a progressive source built from the same URL.
        if (url.contains("index.m3u8") && !fileExists) {
            source = new HlsStreamSource(Uri.parse(url),
                    dataSourceFactory, 3,
                    null, null);
        } else
            source = new ProgressiveStreamSource(Uri.parse(url),
                    dataSourceFactory, loadControl, null, null);
        player.setPlayWhenReady(true);
        // Once prepared, the engine's ready state (3) in onPlayerStateChanged sets isPlayingNow
        // and playingTrack. updateMetadata then publishes the new track to the session, the
        // notification and a broadcast.
        player.prepare(source);
        updateMetadata();
    }

    private void pause() {
        // Only playWhenReady is cleared, so the source stays loaded and isPlayingNow stays true;
        // the next play() takes the resume path. stopForeground(false) leaves the service's
        // notification in place.
        state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PAUSED;
        player.setPlayWhenReady(false);
        notifyState();
        stopForeground(false);
    }

    private void stop() {
        // Teardown order: clear state and track, stop the engine, send IDLE, remove the
        // notification, give up focus, stop the service. notifyState sees IDLE and builds no
        // notification. Because currentTrack becomes null, later commands that read it need a new
        // list first.
        state = ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE;
        currentTrack = null;
        player.stop(true);
        notifyState();
        stopForeground(true);
        notificationManager.a(PlayerService.NOTIFICATION_ID);
        abandonAudioFocus();
        stopSelf();
        Logger.debug("sova-player-service", "Player service stop");
    }

    /**
     * Utils
     */

    private void notifyState() {
        // -1 means no explicit position, so notifyPlaybackState reads the engine's current
        // position instead.
        notifyPlaybackState(-1);
    }

    private void notifyPlaybackState(long ms) {
        Logger.debug("sova-player-service", "Notify new state: " + state);

        // Position is ms, or the engine's current position when ms is -1. A seek to 30000
        // therefore reports 30000 at once, not a value read before the engine has moved.
        mediaSession.a(new PlaybackStateCompat.a()
                .a(getPlaybackStateCode(), ms == -1 ? player.getCurrentPosition() : ms, 1)
                .a(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO).a());
        // The PlayerState itself goes in the "state" extra, the same extra name that the
        // CHANGE_STATE case reads.
        Intent intent = new Intent(BROADCAST_INTENT_NEW_STATE);
        intent.putExtra("state", state);
        sendBroadcast(intent);

        // buildNotification runs here only while not IDLE with a track selected, so stop() builds
        // nothing after stopForeground(true) has removed the notification.
        if (!state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE) &&
                currentTrack != null) {
            notificationManager.a(NOTIFICATION_ID, buildNotification());
        }
    }

    private int getPlaybackStateCode() {
        // PLAYING and PAUSED map to the matching session codes; IDLE, and anything else, gives
        // STATE_NONE.
        switch (state) {
            case PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case IDLE:
                return PlaybackStateCompat.STATE_NONE;
        }
        return PlaybackStateCompat.STATE_NONE;
    }

    private void notifyTrackIdChanged() {
        mediaSession.a(new PlaybackStateCompat.a()
                .a(getPlaybackStateCode(), player.getCurrentPosition(), 1)
                .a());
        Intent intent = new Intent(BROADCAST_INTENT_UPDATE_TRACK_ID);
        // Called after an add or bookmark request succeeds. It reads currentTrack.id, so a track
        // must still be selected when it runs.
        intent.putExtra("new_id", currentTrack.id);
        sendBroadcast(intent);
    }

    private void updateMetadata() {
        // track pins the current track, so the artwork callback can check the selection is
        // unchanged before using the bitmap. The placeholder art is set first; the real cover
        // replaces it only if it arrives while the same track is still selected.
        final Track track = currentTrack;
        if (currentTrack != null) {
            final MediaMetadataCompat.a a = new MediaMetadataCompat.a();
            a.a(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);
            a.a(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
            a.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    ru.quavorio.sovalite.audio.PlayerArtwork.getPlaceholder());
            // Track duration is multiplied by 1000 for the millisecond metadata key, so 215
            // becomes 215000.
            a.a(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.duration * 1000);
            mediaSession.a(a.a());
            mediaSession.a(new PlaybackStateCompat.a()
                    .a(getPlaybackStateCode(), player.getCurrentPosition(), 1)
                    .a());
            if (!state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE) &&
                    currentTrack != null) {
                notificationManager.a(NOTIFICATION_ID, buildNotification());
            }
            // A cover is fetched only when the track has one; otherwise the placeholder stays.
            if (track.cover != null)
                loadArtwork(this, Uri.parse(TrackUrls.getImageUrl(track.cover)), new FetchSubscriber() {
                    @Override
                    public void onNewResult(FetchResult dataSource) {
                        // The result is used only once the fetch has finished and the same track
                        // is still selected; a cover that arrives after a skip is dropped.
                        if (dataSource.isFinished() && currentTrack != null && currentTrack.equals(track)) {
                            SharedRef imgRef = (SharedRef) dataSource.getResult();
                            if (imgRef != null) {
                                // The result reference and the copy taken from it are both closed
                                // in finally, whether or not the bitmap turned out usable.
                                SharedRef clonedRef = imgRef.copy();
                                try {
                                    Bitmap bmp = ((DecodedBitmap) clonedRef.get()).getBitmap();
                                    // A recycled bitmap can no longer be drawn, so it is skipped.
                                    if (bmp != null && !bmp.isRecycled()) {
                                        MediaSessionCompat session
                                                = ru.quavorio.sovalite.audio.PlayerManager.getService().getMediaSession();
                                        {
                                            // Metadata is rebuilt from currentTrack, with the
                                            // fetched bitmap in place of the placeholder.
                                            final MediaMetadataCompat.a b = new MediaMetadataCompat.a();
                                            b.a(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.artist);
                                            b.a(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title);
                                            b.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
                                            b.a(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.duration * 1000);
                                            session.a(b.a());
                                        }
                                        if (!state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.IDLE) &&
                                                currentTrack != null) {
                                            notificationManager.a(NOTIFICATION_ID, buildNotification());
                                        }
                                    }
                                } finally {
                                    imgRef.close();
                                    clonedRef.close();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(FetchResult dataSource) {
                    }

                    @Override
                    public void onCancellation(FetchResult dataSource) {
                    }

                    @Override
                    public void onProgressUpdate(FetchResult dataSource) {
                    }
                });
        }
        // NOTIFY_NEW_TRACK is sent even when currentTrack is null, so receivers also hear that
        // nothing is selected.
        Intent intent = new Intent(BROADCAST_INTENT_NEW_TRACK);
        intent.putExtra("track", currentTrack);
        sendBroadcast(intent);
    }

    public void loadArtwork(Context ctx, Uri uri, FetchSubscriber dataSubscriber) {
        // Runnable::run delivers the subscriber's callbacks directly on whatever thread finishes
        // the fetch, not on a posted main-thread task.
        ImageLoader.getPipeline().fetchImage(ImageRequestSpec.forUri(uri).build(), ctx)
                .subscribe(dataSubscriber, Runnable::run);
    }

    private void handlePlaybackIntent(Intent intent) {
        // For example, a notification button pressed before any playback start has created the
        // session is ignored.
        if (mediaSession == null) return;
        MediaControllerCompat.g controls = mediaSession.b().a();
        // A missing extra reads as 0, which is PLAYBACK_COMMAND_PLAY; a value outside 0 to 4 does
        // nothing.
        switch (intent.getIntExtra("playback", 0)) {
            case PLAYBACK_COMMAND_PLAY:
                controls.a();
                break;
            case PLAYBACK_COMMAND_PAUSE:
                controls.b();
                break;
            case PLAYBACK_COMMAND_NEXT:
                controls.d();
                break;
            case PLAYBACK_COMMAND_PREVIOUS:
                controls.e();
                break;
            case PLAYBACK_COMMAND_STOP:
                controls.c();
                break;
        }
    }

    /**
     * Media session callback: seek, stop, play, pause, next and previous.
     */
    private class SessionCallback extends MediaSessionCompat.a {
        @Override
        public void b(long pos) {
            // pos is in milliseconds. It is passed on as the reported position, so the state shows
            // the target right away rather than the engine's pre-seek reading.
            player.seekTo(pos);
            notifyPlaybackState(pos);
        }

        @Override
        public void h() {
            stop();
        }

        @Override
        public void b() {
            play();
        }

        @Override
        public void c() {
            pause();
        }

        @Override
        public void d() {
            skipNext();
        }

        @Override
        public void e() {
            skipPrevious();
        }
    }

    /**
     * A task to notify activities about playback progress
     */
    private class PositionUpdater extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so it only posts. Reading the engine and
            // calling listeners happen on the main thread.
            mainHandler.post(() -> notifyProgress());
        }

        private void notifyProgress() {
            /* 3: ready */
            if (isPlayingNow && player.getPlaybackState() == 3) {
                for (ru.quavorio.sovalite.audio.PlayerManager.PositionListener listener : listeners)
                    listener.onPositionChanged(player.getCurrentPosition());
            }
        }
    }

    /**
     * Notification
     */

    private Notification buildNotification() {
        PendingIntent pause;
        int pauseBtn;

        /* While playing, the button pauses; while paused, it resumes. */
        switch (state) {
            case PLAYING:
                pause = playbackPendingIntent(PLAYBACK_COMMAND_PAUSE);
                pauseBtn = R.drawable.ic_pause;
                break;
            case PAUSED:
                pause = playbackPendingIntent(PLAYBACK_COMMAND_PLAY);
                pauseBtn = R.drawable.ic_play_new;
                break;
            default:
                pause = null;
                pauseBtn = R.drawable.ic_pause;
                break;
        }

        // localUnknown is passed instead of the description's values whenever currentTrack or
        // descriptionCompat is null.
        String localUnknown = getResources().getString(R.string.unknown);
        Bitmap artwork;
        MediaDescriptionCompat descriptionCompat = null;

        if (mediaSession.b().b() != null) {
            descriptionCompat = mediaSession.b().b().a();
            artwork = mediaSession.b().b().e(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        } else artwork = null;

        // Indices 0, 1 and 2 given to setCompactActions match the order of the three actions added
        // below: previous, pause/play, next. The cancel intent sends PLAYBACK_COMMAND_STOP.
        NotificationStyles.PlayerStyle mediaStyle
                = new NotificationStyles.PlayerStyle()
                .setSessionToken(mediaSession.a())
                .setCompactActions(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelIntent(playbackPendingIntent(PLAYBACK_COMMAND_STOP));

        // ic_play_new while PLAYING and ic_pause otherwise, the reverse of pauseBtn above. It goes
        // to the builder apart from the action buttons.
        final int playPauseIcon = state.equals(ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING)
                ? R.drawable.ic_play_new : R.drawable.ic_pause;

        final androidx.core.app.h.d notificationBuilder = new androidx.core.app.h.d(
                this, NOTIFICATION_CHANNEL_ID)
                .a(false)
                .a(mediaStyle)
                .a(playPauseIcon)
                .a(false)
                .a(currentTrack != null && descriptionCompat != null ?
                        descriptionCompat.b() : localUnknown)
                .b(currentTrack != null && descriptionCompat != null ?
                        descriptionCompat.c() : localUnknown)
                .a(PendingIntent.getActivity(this,
                        0, MainActivity.createLaunchIntent(), PendingIntent.FLAG_IMMUTABLE))
                .c(getResources().getString(R.string.app_name))
                .f(1);

        // Artwork read from the session is passed when present, otherwise the placeholder, so a
        // bitmap is always supplied.
        if (artwork != null) {
            notificationBuilder.a(artwork);
        } else {
            notificationBuilder.a(ru.quavorio.sovalite.audio.PlayerArtwork.getPlaceholder());
        }

        // Each action's PendingIntent uses its command as request code, so previous, pause/play
        // and next stay three separate intents.
        notificationBuilder.a(R.drawable.ic_prevplay, "previous", playbackPendingIntent(PLAYBACK_COMMAND_PREVIOUS));
        notificationBuilder.a(pauseBtn, "pause", pause);
        notificationBuilder.a(R.drawable.ic_nextplay, "next", playbackPendingIntent(PLAYBACK_COMMAND_NEXT));
        // Built as a broadcast, not a service start. Its DISMISSED action reaches commandReceiver,
        // which calls stop().
        notificationBuilder.b(PendingIntent.getBroadcast(
                this, 0, new Intent(BROADCAST_INTENT_DISMISSED), PendingIntent.FLAG_IMMUTABLE));

        return notificationBuilder.b();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public static void createNotificationChannel2() {
        // Channels exist only from Android 8 (O). Creating one whose id already exists does not
        // duplicate it, so repeated calls are harmless. Low importance, with vibration and lights
        // off, keeps playback updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(R.string.player_channel_name);
            String description = SVApp.instance.getResources().getString(R.string.player_channel_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setGroup("slng_music");
            channel.enableLights(false);
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected static Intent playbackIntent(int command) {
        // A plain broadcast carrying the command, which commandReceiver handles in its COMMAND
        // case.
        Intent intent = new Intent(BROADCAST_INTENT_COMMAND);
        intent.putExtra("playback", command);
        return intent;
    }

    protected static PendingIntent playbackPendingIntent(int command) {
        Intent intent = new Intent(SVApp.instance, PlayerService.class);
        intent.setAction(PlayerService.BROADCAST_INTENT_COMMAND);
        intent.putExtra("playback", command);
        // Starts the service with the COMMAND action, which the top of onStartCommand handles. The
        // command doubles as request code, because intents that differ only in extras would
        // otherwise resolve to one shared PendingIntent.
        return PendingIntent.getService(SVApp.instance, command, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Acts only when a list exists and the player was meant to be playing; an end reached
            // while paused or stopped is left alone.
            case 4: // ended
                if (tracks == null)
                    return;
                else if (state != ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING)
                    return;

                // ONCE replays the same track: seek to 0, then play(), which takes the resume path
                // since the source is still loaded.
                if (repeatMode == RepeatMode.ONCE) {
                    player.seekTo(0L);
                    play();
                    return;
                }

                // idx comes from the active queue, shuffled or not, so advancing follows shuffle
                // order.
                int idx = getQueue().indexOf(currentTrack);

                // For a 5-track list with idx 4, a full list stops under DISABLED and wraps to
                // index 0 through skipNext under PLAYLIST, and a list that is not full does
                // nothing. At idx 1 it moves straight to idx 2. A one-track list stops here.
                if (tracks.size() == 1) {
                    stop();
                } else if (idx == tracks.size() - 1) {
                    if (isFull) {
                        if (repeatMode == RepeatMode.DISABLED) {
                            stop();
                        } else if (repeatMode == RepeatMode.PLAYLIST) {
                            skipNext();
                        }
                    }
                } else {
                    // The next track is published first. Clearing isPlayingNow and stopping the
                    // engine then make play() load its source.
                    currentTrack = getQueue().get(idx + 1);
                    updateMetadata();

                    isPlayingNow = false;
                    player.stop(true);
                    play();
                }
                break;
            case 3: // ready
                // A seek that came before the source was ready is applied once here and reset to
                // -1.
                if (pendingSeekMs != -1) {
                    player.seekTo((long) pendingSeekMs);
                    pendingSeekMs = -1;
                }
                // Ready means loaded, so state follows playWhenReady, and a ready engine with
                // playWhenReady off reports PAUSED.
                state = playWhenReady ? ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PLAYING : ru.quavorio.sovalite.audio.PlayerManager.PlayerState.PAUSED;
                notifyState();
                if (playWhenReady) {
                    startForeground(NOTIFICATION_ID, buildNotification());
                }
                // From here on, play() and the progress ticks treat playingTrack as the loaded
                // source.
                isPlayingNow = true;
                playingTrack = currentTrack;
                // With auto-cache on, each track that becomes ready and is not yet cached goes to
                // PlayerManager.cacheTracks as a one-item list.
                if (AppSettings.isAutoCacheEnabled() && !TrackCache.contains(currentTrack))
                    ru.quavorio.sovalite.audio.PlayerManager.cacheTracks(Collections.singletonList(currentTrack));
                break;
            case 2: // buffering
                break;
            case 1: // idle
                // Idle engine: nothing is loaded, so the next play() has to load the source again.
                isPlayingNow = false;
                break;
        }
    }

    /**
     * Read only at the end of a track in onPlayerStateChanged: ONCE replays, PLAYLIST wraps at the
     * end of a full list, DISABLED stops there.
     */
    public RepeatMode repeatMode = RepeatMode.DISABLED;

    /**
     * Seek target in ms waiting for the ready state; -1 marks none pending.
     */
    private int pendingSeekMs = -1;

    /**
     * Skips to the next track in the queue, or seeks 10 seconds forward for podcasts.
     */
    private void skipNext() {
        List<Track> queue = getQueue();
        // For a podcast, next jumps 10 s ahead while the position is below its duration plus 1.5
        // s. For example, a 60 s podcast at 20000 ms seeks to 30000.
        if (currentTrack.isPodcast && (player.getCurrentPosition() < (1500L + currentTrack.duration * 1000L))) {
            player.seekTo(player.getCurrentPosition() + 10000L);
            return;
        }

        final int idx = queue.indexOf(currentTrack);
        // Wraps from the last index to 0, and a one-track queue stays on its track and reloads.
        // With size 3, idx 2 goes to 0 and idx 0 goes to 1; a track not found (-1) in a larger
        // queue goes to 0.
        int resultIdx = idx == queue.size() - 1 ? 0 : queue.size() > 1 ? idx + 1 : idx;
        currentTrack = queue.get(resultIdx);
        // Clearing isPlayingNow and stopping the engine force play() to load the chosen track
        // rather than resume.
        isPlayingNow = false;
        player.stop(true);
        play();
    }

    private void skipPrevious() {
        List<Track> queue = getQueue();
        // Within the first 1.5 s, both kinds of track move to the previous one. Past that, a
        // podcast jumps back 10 s (45000 ms to 35000), while a music track restarts at 0.
        if (currentTrack.isPodcast) {
            if (player.getCurrentPosition() <= 1500L) {
                final int idx = queue.indexOf(currentTrack);
                // Wraps from index 0 to the last one, and a single track stays and reloads. With
                // size 4, idx 0 goes to 3 and idx 2 goes to 1.
                int resultIdx = idx == 0 ? queue.size() - 1 : queue.size() > 1 ? idx - 1 : idx;
                currentTrack = queue.get(resultIdx);
                isPlayingNow = false;
                player.stop(true);
                play();
            } else player.seekTo(player.getCurrentPosition() - 10000L);
        } else {
            if (player.getCurrentPosition() <= 1500L) {
                final int idx = queue.indexOf(currentTrack);
                // Same index rule as the podcast branch: idx 0 wraps to the last index, and a
                // one-track queue reloads the same track.
                int resultIdx = idx == 0 ? queue.size() - 1 : queue.size() > 1 ? idx - 1 : idx;
                currentTrack = queue.get(resultIdx);
                isPlayingNow = false;
                player.stop(true);
                play();
            } else player.seekTo(0L);
        }
    }
}
