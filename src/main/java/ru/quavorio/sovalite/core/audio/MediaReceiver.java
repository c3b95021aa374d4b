/*
 * Turns media-button and headset-plug broadcasts into PlayerController calls. Media keys are acted
 * on only while a player service exists, and only on key-down. Stop, next, previous, play and
 * pause map directly to player calls, while the headset hook and the play/pause key toggle between
 * playing and paused. Unplugging a headset pauses playback if it is playing.
 */
package ru.quavorio.sovalite.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action carry nothing to act on. Returning here also lets
        // handleMediaIntent call equals on the action without a null check.
        if (intent.getAction() == null)
            return;
        handleMediaIntent(intent);
    }

    private void handleMediaIntent(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (PlayerController.getPlayerService() == null)
                return; // we don't have a service running
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return; // act once per press, on key-down only
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    PlayerController.broadcastState(PlayerController.PlayerState.IDLE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlayerController.next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlayerController.previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    PlayerController.broadcastState(PlayerController.PlayerState.PLAYING);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    PlayerController.broadcastState(PlayerController.PlayerState.PAUSED);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The toggle acts only from PLAYING or PAUSED; in any other state, such as
                    // IDLE, the key press is ignored.
                    switch (PlayerController.getState()) {
                        case PLAYING:
                            PlayerController.broadcastState(PlayerController.PlayerState.PAUSED);
                            break;
                        case PAUSED:
                            PlayerController.broadcastState(PlayerController.PlayerState.PLAYING);
                            break;
                    }
                    break;
            }
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // The platform sends 0 in the state extra when a headset is unplugged. The default of
            // -1 for a missing extra leaves playback alone, and a plug-in event does nothing.
            if (intent.getIntExtra("state", -1) == 0)
                if (PlayerController.getState().equals(PlayerController.PlayerState.PLAYING))
                    PlayerController.broadcastState(PlayerController.PlayerState.PAUSED);
        }
    }
}
