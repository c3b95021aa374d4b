/*
 * Maps media-button and headset-plug broadcasts onto the static AudioPlayer state. Media keys act
 * only on key-down and only while a track is loaded. Next and previous skip tracks, play-pause and
 * the headset hook toggle between PLAYING and PAUSED, and the play, pause and stop keys set
 * PLAYING, PAUSED and IDLE. Unplugging a headset pauses a playing track.
 */
package ru.quavorio.sovalite.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here means every equals call below has a non-null action to call it on.
        if (intent.getAction() == null)
            return;
        handleMediaIntent(intent);
    }

    private void handleMediaIntent(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down counts, so a press and release change the state once, not twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            // With no track loaded, every media key is ignored.
            if (AudioPlayer.getTrack() == null)
                return;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    AudioPlayer.next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    AudioPlayer.previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Any other state, such as IDLE, is left unchanged by the toggle keys.
                    switch (AudioPlayer.getState()) {
                        case PLAYING:
                            AudioPlayer.setState(AudioPlayer.PlaybackState.PAUSED);
                            break;
                        case PAUSED:
                            AudioPlayer.setState(AudioPlayer.PlaybackState.PLAYING);
                            break;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    AudioPlayer.setState(AudioPlayer.PlaybackState.PLAYING);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    AudioPlayer.setState(AudioPlayer.PlaybackState.PAUSED);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    AudioPlayer.setState(AudioPlayer.PlaybackState.IDLE);
                    break;
            }
        } else if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
            // A missing extra yields -1, which never matches 0, so playback continues.
            int state = intent.getIntExtra("state", -1);
            // A state of 0 means the headset was unplugged, which pauses a
            // playing track.
            if (state == 0) {
                if (AudioPlayer.getState().equals(AudioPlayer.PlaybackState.PLAYING))
                    AudioPlayer.setState(AudioPlayer.PlaybackState.PAUSED);
            }
        }
    }
}
