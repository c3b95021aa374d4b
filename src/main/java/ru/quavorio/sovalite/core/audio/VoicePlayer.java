/*
 * Plays one voice message at a time through a single shared ExoPlayer. All state lives in static
 * fields, and the singleton instance receives both player events and proximity sensor events.
 * play() stops any earlier message, prepares the new one from its Ogg link, starts a 50 ms
 * progress timer and registers the proximity sensor; stop() undoes all of this and releases the
 * wake lock. Listeners get state changes, progress in milliseconds and playback events: 0 when
 * play() starts a message and 1 each time the player becomes ready. Holding the phone to the ear
 * moves sound to the voice call stream.
 */
package ru.quavorio.sovalite.core.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;

import unnamed.AudioMessage;
import unnamed.Logger;
import unnamed.UiHelper;

public class VoicePlayer implements SensorEventListener, Player.EventListener {
    /**
     * The only listener object, passed to the player and the sensor manager because the public API
     * is static.
     */
    private static VoicePlayer instance = new VoicePlayer();
    private static SensorManager sensorManager = (SensorManager) SVApp.instance.getSystemService(Context.SENSOR_SERVICE);
    private static Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    private static AudioManager audioManager = (AudioManager) SVApp.instance.getSystemService(Context.AUDIO_SERVICE);
    public static List<VoiceListener> listeners = new ArrayList<>();
    private static Timer timer = new Timer();
    private static AudioMessage currentTrack;
    private static PlaybackState state = PlaybackState.STOP;
    /**
     * Set by pause() during buffering and cleared at the start of play().
     */
    private static boolean paused = false;
    /**
     * Stays null when no PowerManager is available; every use checks for null.
     */
    private static PowerManager.WakeLock wakeLock;
    private static DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(SVApp.instance, APIExecutor.getFullAgent());
    private static ProgressiveMediaSource.Factory mediaSourceFactory;

    private static SimpleExoPlayer player = new SimpleExoPlayer.Builder(SVApp.instance).build();

    static {
        // Field initializers run first in textual order, so instance and player already exist
        // here.
        player.addListener(instance);
        PowerManager pm = (PowerManager) SVApp.instance.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sovalite:voice");
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        setStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Acquired without a timeout; it stays held until releaseWakeLock() runs from the sensor
     * handler or from stop().
     */
    @SuppressLint("WakelockTimeout")
    private static void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    }

    private static void releaseWakeLock() {
        // Release errors are printed and swallowed so stop() and sensor handling carry on.
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PlaybackState getState() {
        return state;
    }

    private static void setStreamType(int streamType) {
        // Converts a legacy stream type into usage and content type; false tells ExoPlayer not to
        // manage audio focus.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(Util.getAudioUsageForStreamType(streamType))
                .setContentType(Util.getAudioContentTypeForStreamType(streamType)).build(), false);
    }

    @Override
    public void onSeekProcessed() {
        // Reports the new position at once instead of waiting for the next 50 ms tick.
        for (VoiceListener listener : listeners)
            listener.onProgress(currentTrack, (int) player.getCurrentPosition());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // End of playback goes through stop(); READY is posted to the main handler, so onReady
        // runs there, and it fires again after buffering or seeking.
        if (playbackState == Player.STATE_ENDED)
            stop();
        else if (playbackState == Player.STATE_READY)
            UiHelper.mainHandler.post(VoicePlayer::onReady);
    }

    private static void onReady() {
        notifyStateListeners();
        for (VoiceListener listener : listeners)
            listener.onPlaybackEvent(currentTrack, 1);
    }

    @Override
    public void onPlayerError(ExoPlaybackException playbackError) {
        // A playback error ends playback the same way as reaching the end.
        stop();
    }

    public static void play(AudioMessage msg) {
        paused = false;
        // stop() ends any earlier message, resets the timer and sensor, and reports STOP before
        // the new message is announced with event 0.
        stop();
        currentTrack = msg;
        for (VoiceListener listener : listeners)
            listener.onPlaybackEvent(msg, 0);
        state = PlaybackState.PREPARING;
        if (!paused) {
            player.setPlayWhenReady(true);
            state = PlaybackState.PLAYING;
        } else {
            state = PlaybackState.PAUSED;
            player.setPlayWhenReady(false);
        }
        setStreamType(AudioManager.STREAM_MUSIC);
        // prepare() resets position and state for the new source; with playWhenReady set, playback
        // begins once the source is ready.
        player.prepare(buildMediaSource(msg), true, true);
        timer.schedule(new ProgressTask(), 0, 50);
        // Unregistering first clears any registration left from the previous message.
        sensorManager.unregisterListener(instance, proximitySensor);
        sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static MediaSource buildMediaSource(AudioMessage audio) {
        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(audio.linkOgg)));
    }

    public static AudioMessage getCurrentTrack() {
        return currentTrack;
    }

    public static void seek(float position) {
        if (currentTrack == null)
            return;
        // position is a fraction of the message: with duration 30 and position 0.5, seekPos is
        // 15000 ms, so duration is taken as seconds.
        double seekPos = currentTrack.duration * position * 1000.0f;
        Logger.log("sova-voice", "Seek to " + position + ", " + seekPos);
        player.seekTo((long) seekPos);
    }

    public static void pause() {
        // While buffering, the paused flag is also set before the player is paused.
        if (player.getPlaybackState() == Player.STATE_BUFFERING) {
            paused = true;
        }
        player.setPlayWhenReady(false);
        // PAUSED is reported at once, without waiting for a player callback.
        state = PlaybackState.PAUSED;
        notifyStateListeners();
    }

    public static void resume() {
        player.setPlayWhenReady(true);
        state = PlaybackState.PLAYING;
        notifyStateListeners();
    }

    private static void notifyStateListeners() {
        for (VoiceListener listener : listeners)
            listener.onStateChanged(state);
    }

    public static void stop() {
        try {
            // Resetting the player may throw IllegalStateException, which is ignored so the rest
            // of the cleanup still runs.
            player.stop(true);
        } catch (IllegalStateException ignored) {
        }
        state = PlaybackState.STOP;
        // STOP is reported before currentTrack is cleared, so listeners can still read
        // getCurrentTrack() while handling it.
        notifyStateListeners();
        currentTrack = null;
        timer.cancel();
        timer.purge();
        // A cancelled Timer cannot schedule again, so the next play() needs a fresh one.
        timer = new Timer();
        sensorManager.unregisterListener(instance, proximitySensor);
        releaseWakeLock();
    }

    private static class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so the reading is posted to the main handler.
            UiHelper.mainHandler.post(ProgressTask::updateProgress);
        }

        private static void updateProgress() {
            try {
                // Progress is sent only while playback is wanted; any exception is swallowed and
                // that tick is skipped.
                if (player.getPlayWhenReady()) {
                    for (VoiceListener listener : listeners)
                        listener.onProgress(currentTrack, (int) player.getCurrentPosition());
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
        // Streams are switched only while playback is wanted.
        if (!player.getPlayWhenReady()) return;
        // Near means a reading below 5 that is not the sensor's maximum range, with no wired
        // headset: a reading of 3 on a sensor with range 8 picks the voice call stream and holds
        // the proximity wake lock, which turns the screen off, while a reading equal to the range
        // picks music.
        int streamType;
        // у уха звук идёт в разговорный поток, иначе в музыкальный
        if (event.values[0] < 5f && event.values[0] != proximitySensor.getMaximumRange() && !audioManager.isWiredHeadsetOn()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
            acquireWakeLock();
        } else {
            streamType = AudioManager.STREAM_MUSIC;
            releaseWakeLock();
        }
        setStreamType(streamType);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface VoiceListener {
        /**
         * progress is the player position in milliseconds, cast to int.
         */
        void onProgress(AudioMessage currentTrack, int progress);

        void onStateChanged(PlaybackState state);

        /**
         * event is 0 when play() starts a message and 1 when the player becomes ready.
         */
        void onPlaybackEvent(AudioMessage track, int event);
    }

    public enum PlaybackState {
        PREPARING,
        PLAYING,
        PAUSED,
        STOP
    }
}
