/*
 * Plays a notification sound and vibrates on behalf of native code, reporting each outcome back
 * through the native handle. play switches the audio mode to normal, remembering the earlier mode,
 * and takes transient audio focus; completion, error and stopPlayback release focus and restore
 * that mode. vibrate skips the vibration under do-not-disturb or silent ringer but still posts the
 * completion callback on the main looper. destroy cancels pending callbacks, stops sound and
 * vibration and zeroes the handle, after which no native callbacks are made.
 */
package ru.pelraro.voip2;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;

class Player implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "system_player";
    private static final String ZEN_MODE = "zen_mode";
    private static final int ZEN_MODE_ALARMS = 3;
    private static final int ZEN_MODE_IMPORTANT_INTERRUPTIONS = 1;
    private static final int ZEN_MODE_NO_INTERRUPTIONS = 2;
    private static final int ZEN_MODE_OFF = 0;

    /**
     * Handle passed back to the native callbacks; zero means callbacks are suppressed.
     */
    private long _nativeHandler;
    private MediaPlayer _mediaPlayer;
    private final Context _context;
    private final AudioManager _audioManager;
    private final ContentResolver _contentResolver;
    private boolean _audioFocusGained;
    /**
     * Posted after a vibration's duration so native code is told it ended, including when the
     * vibration itself was skipped.
     */
    private final Runnable _vibroComplete = new Runnable() {
        @Override
        public void run() {
            if (Player.this._hasVibro) {
                if (Player.this._nativeHandler != 0) {
                    Player.this.nativeOnVibroComplete(Player.this._nativeHandler);
                }
            }
        }
    };
    private Handler _vibroHandler;
    private final Vibrator _vibrator;
    private final boolean _hasVibro;

    /**
     * -1 means no mode has been saved; any other value is the mode to restore once playback ends.
     */
    private int audioModeAtStart = -1; //bad mode for default
    
    private NotificationManager notificationManager;

    public void onAudioFocusChange(int focusChange) {
        Log.log(TAG, "onAudioFocusChange focusChange=" + focusChange);
        // Any focus change other than a full gain clears the flag, and releaseAudioFocus abandons
        // focus only while the flag is set.
        _audioFocusGained = focusChange == AudioManager.AUDIOFOCUS_GAIN;
    }

    private void requestAudioFocus() {
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        _audioFocusGained = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.log(TAG, "requestAudioFocus: failed to get audio focus, result=" + result);
        }
    }

    private void releaseAudioFocus() {
        if (_audioFocusGained) {
            _audioManager.abandonAudioFocus(this);
            _audioFocusGained = false;
        }
    }

    private static void dumpAudioSettings(AudioManager audioManager) {
        Log.log(TAG, "dumpAudioSettings ringerMode=" + audioManager.getRingerMode() + ", audioMode=" + audioManager.getMode() + ", loudspeakerOn=" + audioManager.isSpeakerphoneOn() + ", wiredHeadsetOn=" + audioManager.isWiredHeadsetOn() + ", bluetoothScoOn=" + audioManager.isBluetoothScoOn() + ", bluetoothA2dpOn=" + audioManager.isBluetoothA2dpOn() + ", bluetoothScoAvailableOffCall=" + audioManager.isBluetoothScoAvailableOffCall());
    }

    Player(Context context, long handler) {
        _nativeHandler = handler;
        _context = context;
        _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Computed once; vibrate and stopVibra do nothing when false.
        _hasVibro = _vibrator != null && _vibrator.hasVibrator();
        _contentResolver = _context.getContentResolver();

        notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void play(String path) {
        dumpAudioSettings(_audioManager);
        // Only one player is kept; a new play call releases the previous one.
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
        _mediaPlayer = new MediaPlayer();
        Uri parsed = Uri.parse(path);
        boolean prepared = true;
        try {
            // Stores the mode before switching to normal so playback ending can put it back.
            storeAudioSettings();
            if (_audioManager.getMode() != AudioManager.MODE_NORMAL) {
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            _mediaPlayer.setDataSource(_context, parsed);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.prepare();
        } catch (IOException e) {
            prepared = false;
            _mediaPlayer.release();
            _mediaPlayer = null;
            restoreAudioSettings();
            if (_nativeHandler != 0) {
                nativeOnPlaybackComplete(_nativeHandler, true);
            }
        }
        if (prepared) {
            // Focus is requested only after start succeeds; if start throws, the player is
            // released with no native callback.
            try {
                _mediaPlayer.start();
                requestAudioFocus();
            } catch (Exception e) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        }
    }

    private boolean isDontDisturbMode() {
        Boolean useZenMode = null;

        // From API 23 the interruption filter is checked first; for example PRIORITY (2) is above
        // ALL (1) and counts as do-not-disturb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null) {
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            // INTERRUPTION_FILTER_ALL means that do-not-disturb is off
            if (interruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) {
                useZenMode = true;
            }
            Log.log(TAG, "isDontDisturbMode interruptionFilter=" + interruptionFilter);
        }

        // Reached on older APIs, without a NotificationManager, or when the filter is ALL; any
        // non-zero zen_mode counts as do-not-disturb, and a failed read yields false.
        if (useZenMode == null) {
            int zenMode = ZEN_MODE_OFF;
            try {
                zenMode = Settings.Global.getInt(_contentResolver, ZEN_MODE);
                useZenMode = (zenMode != ZEN_MODE_OFF);
                Log.log(TAG, "isDontDisturbMode zenMode=" + zenMode);
            } catch (Throwable e) {
                Log.log(TAG, "failed to read current ZEN mode");
            }
        }
        return useZenMode == null ? false : useZenMode;
    }

    public void vibrate(long duration) {
        if (_vibrator != null && duration > 0 && _hasVibro) {
            Boolean cancelVibro = null;
            // Do-not-disturb or silent ringer suppresses the vibration itself but not the
            // completion callback below.
            if ((isDontDisturbMode() || _audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)) {
                cancelVibro = true;
            }
            if (cancelVibro == null) {
                _vibrator.vibrate(duration);
            }
            if (_vibroHandler == null) {
                _vibroHandler = new Handler(Looper.getMainLooper());
            }
            // Removing first keeps at most one pending completion, timed from the latest call.
            _vibroHandler.removeCallbacks(_vibroComplete);
            _vibroHandler.postDelayed(_vibroComplete, duration);
        }
    }

    private void storeAudioSettings() {
        // Only the first mode is kept, so a second play before restoring still remembers the
        // original mode.
        if (audioModeAtStart == -1) {
            audioModeAtStart = _audioManager.getMode();
        }
    }

    private void restoreAudioSettings() {
        if (audioModeAtStart != -1) {
            if (_audioManager.getMode() != audioModeAtStart) {
                _audioManager.setMode(audioModeAtStart);
            }
        }

        // Cleared so the next play saves a fresh mode.
        audioModeAtStart = -1;
    }

    public void stopVibra() {
        if (_vibrator != null && _hasVibro) {
            _vibrator.cancel();
        }
    }

    public void stopPlayback() {
        dumpAudioSettings(_audioManager);
        if (_mediaPlayer != null) {
            try {
                // stop may throw depending on player state; the exception is ignored so release
                // still runs.
                _mediaPlayer.stop();
            } catch (Exception e) {
            }
            _mediaPlayer.release();
            releaseAudioFocus();
            //restore old settings
            restoreAudioSettings();
        }
    }

    /**
     * Natural end of playback: release resources, restore the mode and report success.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
            releaseAudioFocus();
            //restore old settings
            restoreAudioSettings();
            if (_nativeHandler != 0) {
                nativeOnPlaybackComplete(_nativeHandler, false);
            }
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (_mediaPlayer != null && _nativeHandler != 0) {
            _mediaPlayer.release();
            _mediaPlayer = null;
            releaseAudioFocus();
            //restore old settings
            restoreAudioSettings();
            nativeOnPlaybackComplete(_nativeHandler, true);
        }
        return true;
    }

    /**
     * Callbacks are cancelled and the handle zeroed so nothing reaches native code after this.
     */
    public void destroy() {
        if (_vibroHandler != null) {
            _vibroHandler.removeCallbacks(_vibroComplete);
        }
        stopPlayback();
        stopVibra();
        _nativeHandler = 0;
        _mediaPlayer = null;
    }

    public native void nativeOnPlaybackComplete(long nativeHandler, boolean failed);

    public native void nativeOnVibroComplete(long nativeHandler);
}
