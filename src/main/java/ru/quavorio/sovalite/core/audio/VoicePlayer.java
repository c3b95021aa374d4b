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

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.APIExecutor;

import unnamed.AudioMessage;
import unnamed.Logger;
import unnamed.UiHelper;
import unnamed.aeh;
import unnamed.aej;
import unnamed.aik;
import unnamed.air;
import unnamed.wm;
import unnamed.wo;
import unnamed.xd;
import unnamed.xk;

/**
 * Singleton with static state only. The one instance is registered both as the player listener and
 * as the proximity sensor listener.
 */
public class VoicePlayer implements SensorEventListener, xd.a {
    private static VoicePlayer instance = new VoicePlayer();
    private static SensorManager sensorManager = (SensorManager) SVApp.instance.getSystemService(Context.SENSOR_SERVICE);
    private static Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    private static AudioManager audioManager = (AudioManager) SVApp.instance.getSystemService(Context.AUDIO_SERVICE);
    public static List<VoiceListener> listeners = new ArrayList<>();
    private static Timer timer = new Timer();
    private static AudioMessage currentTrack;
    private static PlaybackState state = PlaybackState.STOP;
    private static boolean paused = false;
    private static PowerManager.WakeLock wakeLock;
    private static aik.a eventListener = new air(SVApp.instance, APIExecutor.getFullAgent());
    private static aeh.c mediaSourceFactory;

    private static xk player = wo.a(SVApp.instance);

    static {
        // Static fields initialise in textual order, so instance and player both exist before this
        // block runs.
        player.a(instance);
        PowerManager pm = (PowerManager) SVApp.instance.getSystemService(Context.POWER_SERVICE);
        // wakeLock stays null without a PowerManager. Acquire and release both check for null.
        if (pm != null)
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sovalite:voice");
        mediaSourceFactory = new aeh.c(eventListener);
        player.c(3);
    }

    @SuppressLint("WakelockTimeout")
    private static void acquireWakeLock() {
        // Acquiring only when not held means a single release() frees it, even though wake locks
        // are reference-counted by default.
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    }

    private static void releaseWakeLock() {
        // Exceptions from release are swallowed so that stop() always finishes its cleanup.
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

    @Override
    public void a() {
        for (VoiceListener listener : listeners)
            listener.onProgress(currentTrack, (int) player.r());
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        if (playbackState == 4)
            stop();
        else if (playbackState == 3)
            UiHelper.mainHandler.post(VoicePlayer::onReady);
    }

    private static void onReady() {
        notifyStateListeners();
        for (VoiceListener listener : listeners)
            listener.onPlaybackEvent(currentTrack, 1);
    }

    @Override
    public void a(wm playbackError) {
        stop();
    }

    public static void play(AudioMessage msg) {
        paused = false;
        // stop() resets the state, progress timer, sensor registration and wake lock before the
        // new message is set up.
        stop();
        currentTrack = msg;
        for (VoiceListener listener : listeners)
            listener.onPlaybackEvent(msg, 0);
        state = PlaybackState.PREPARING;
        if (!paused) {
            player.a(true);
            state = PlaybackState.PLAYING;
        } else {
            state = PlaybackState.PAUSED;
            player.a(false);
        }
        player.c(3);
        player.a(buildMediaSource(msg), true, true);
        // Progress is polled every 50 ms. This works because stop() has just replaced the
        // cancelled timer.
        timer.schedule(new ProgressTask(), 0, 50);
        // Unregistering first keeps repeated play() calls from registering the sensor twice.
        sensorManager.unregisterListener(instance, proximitySensor);
        sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static aej buildMediaSource(AudioMessage audio) {
        return mediaSourceFactory.a(Uri.parse(audio.linkOgg));
    }

    public static AudioMessage getCurrentTrack() {
        return currentTrack;
    }

    public static void seek(float position) {
        if (currentTrack == null)
            return;
        // A fraction of 0..1 of the duration, converted to milliseconds. Example: duration 30 with
        // position 0.5 gives 15000.
        double seekPos = currentTrack.duration * position * 1000.0f;
        Logger.log("sova-voice", "Seek to " + position + ", " + seekPos);
        player.a((long) seekPos);
    }

    public static void pause() {
        // When i() returns 2, only the paused flag is toggled. State and listeners are left
        // untouched.
        if (player.i() == 2) {
            paused = !paused;
            return;
        }
        player.a(false);
        state = PlaybackState.PAUSED;
        notifyStateListeners();
    }

    public static void resume() {
        player.a(true);
        state = PlaybackState.PLAYING;
        notifyStateListeners();
    }

    private static void notifyStateListeners() {
        for (VoiceListener listener : listeners)
            listener.onStateChanged(state);
    }

    public static void stop() {
        try {
            // An IllegalStateException here is ignored so the rest of the cleanup still runs.
            player.c(true);
        } catch (IllegalStateException ignored) {
        }
        state = PlaybackState.STOP;
        notifyStateListeners();
        // Cleared after notifying listeners, so handlers of STOP can still read getCurrentTrack().
        currentTrack = null;
        timer.cancel();
        timer.purge();
        // A cancelled Timer rejects new tasks, so a fresh one is needed for the next play().
        timer = new Timer();
        sensorManager.unregisterListener(instance, proximitySensor);
        releaseWakeLock();
    }

    private static class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer thread. The progress read and the listener calls are
            // moved to the main handler.
            UiHelper.mainHandler.post(ProgressTask::updateProgress);
        }

        private static void updateProgress() {
            try {
                if (player.k()) {
                    for (VoiceListener listener : listeners)
                        listener.onProgress(currentTrack, (int) player.r());
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
        // Streams are switched only while k() is true.
        if (!player.k()) return;
        int streamType;
        // у уха звук идёт в разговорный поток, иначе в музыкальный
        if (event.values[0] < 5f && event.values[0] != proximitySensor.getMaximumRange() && !audioManager.isWiredHeadsetOn()) {
            streamType = 0;
            // The wake lock is held only while the sensor reads near and is released on the far
            // branch.
            acquireWakeLock();
        } else {
            streamType = 3;
            releaseWakeLock();
        }
        player.c(streamType);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface VoiceListener {
        void onProgress(AudioMessage currentTrack, int progress);

        void onStateChanged(PlaybackState state);

        void onPlaybackEvent(AudioMessage track, int event);
    }

    public enum PlaybackState {
        PREPARING,
        PLAYING,
        PAUSED,
        STOP
    }
}
