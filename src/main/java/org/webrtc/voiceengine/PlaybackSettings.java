/*
 * Saves and restores four AudioManager settings: ringer mode, audio mode, speakerphone and wired
 * headset. Save() takes one snapshot through GetCurrentConfig and ignores later calls until
 * Restore(AudioManager) applies it and allows a new save. The two-argument Restore applies a given
 * config and leaves the saved snapshot and flag unchanged.
 */
package org.webrtc.voiceengine;

import android.media.AudioManager;

import ru.pelraro.voip2.Log;

public class PlaybackSettings {

    private static final String LOG_TAG = "ad@play_back";

    private PlaybackConfig _config = new PlaybackConfig();
    /**
     * Keeps the first snapshot from being overwritten by a second Save before Restore.
     */
    private boolean _saved = false;

    public void Save (AudioManager am) {
        if (_saved) {
            return;
        }

        if (am == null) {
            return;
        }

        _saved = true;
        // A null AudioManager neither sets the flag nor takes a snapshot.
        _config = GetCurrentConfig(am);
    }

    public void Restore (AudioManager am) {
        if (!_saved) {
            return;
        }
        if (am == null) {
            return;
        }
        // Cleared before applying, so a later Restore does nothing until the next Save.
        _saved = false;

        // A failure here is only logged, so mode, speakerphone and headset are still restored.
        try {
            am.setRingerMode(_config.mInitialRingerMode);
        }
        catch (Throwable e) {
            Log.log(LOG_TAG, "setRingerMode err=" + e);
        }
        am.setMode(_config.mInitialAmMode);
        am.setSpeakerphoneOn(_config.mInitialSpeakerPhoneOn);
        am.setWiredHeadsetOn(_config.mInitialWiredHeadsetOn);
    }

    public void Restore (AudioManager am, PlaybackConfig config) {
        if (am == null) {
            return;
        }
        if (config == null) {
            return;
        }

        try {
            am.setRingerMode(config.mInitialRingerMode);
        }
        catch (Throwable e) {
            Log.log(LOG_TAG, "setRingerMode err=" + e);
        }

        am.setMode(config.mInitialAmMode);
        am.setSpeakerphoneOn(config.mInitialSpeakerPhoneOn);
        am.setWiredHeadsetOn(config.mInitialWiredHeadsetOn);
    }

    /**
     * Returns null for a null AudioManager; otherwise a new object holding the current values.
     */
    static public PlaybackConfig GetCurrentConfig(AudioManager am) {
        if (am == null) {
            return null;
        }
        PlaybackConfig config = new PlaybackConfig();

        config.mInitialRingerMode = am.getRingerMode();
        config.mInitialAmMode = am.getMode();
        config.mInitialSpeakerPhoneOn = am.isSpeakerphoneOn();
        config.mInitialWiredHeadsetOn = am.isWiredHeadsetOn();

        return config;
    }

    /**
     * Plain holder with public mutable fields; Copy() gives a separate instance whose later
     * changes do not affect the original.
     */
    public static class PlaybackConfig {
        public int mInitialRingerMode;
        public int mInitialAmMode;
        public boolean mInitialSpeakerPhoneOn;
        public boolean mInitialWiredHeadsetOn;

        public PlaybackConfig Copy() {
            PlaybackConfig copy = new PlaybackConfig();

            copy.mInitialRingerMode = mInitialRingerMode;
            copy.mInitialAmMode = mInitialAmMode;
            copy.mInitialSpeakerPhoneOn = mInitialSpeakerPhoneOn;
            copy.mInitialWiredHeadsetOn = mInitialWiredHeadsetOn;
            return copy;
        }
    }
};
