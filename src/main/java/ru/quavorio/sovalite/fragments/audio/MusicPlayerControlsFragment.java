/*
 * Shows the full-size player controls for whatever track PlayerController holds, and sends taps,
 * seeks and add/remove requests back to it. The fragment listens to PlayerController from onCreate
 * to onDestroy, but its view fields stay null until onViewCreated, so callbacks that arrive
 * earlier return early. bindPlayer updates the play/pause icon on every call and redraws track
 * details only when the track differs from prevTrack. onProgress moves the seek bar and time label
 * unless the user is dragging the thumb. The add button reflects whether the track's owner id
 * equals the current account id, and a tap either adds the track or, after a confirmation dialog,
 * removes it.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class MusicPlayerControlsFragment extends Fragment implements PlayerController.PlayerListener {
    private SimpleDraweeView playerCover;
    private TextView playerTitle;
    private TextView playerArtist;
    private ImageView playerPlay;
    private TextView playerCur;
    private TextView playerDuration;
    private ImageView playerAdd;
    private AppCompatSeekBar playerSeek;
    private TextView fmMark;
    /**
     * True while the user drags the seek bar; while set, progress callbacks leave the bar alone
     * and drag moves only update the time label.
     */
    private boolean isPlayerSeekingNow = false;
    /**
     * Last track whose details were drawn, compared with equals so a pure state change skips the
     * cover and text redraw; onViewCreated resets it so a new view is always filled.
     */
    private MusicTrack prevTrack;

    @SuppressLint("SetTextI18n")
    public void bindPlayer(MusicTrack current, PlayerController.PlayerState state) {
        // PlayerController callbacks can arrive before onViewCreated has looked up the views.
        if (playerPlay == null)
            return;
        // The icon shows the action a tap would take: PAUSED shows play, and every other state
        // shows pause.
        playerPlay.setImageResource(state.equals(PlayerController.PlayerState.PAUSED) ? R.drawable.play : R.drawable.pause);
        if (current == null)
            return;
        // The same track is already on screen, so only the icon above needed changing.
        if (prevTrack != null && prevTrack.equals(current))
            return;
        updatePlayerAddStatus(current);
        if (current.cover != null)
            playerCover.setImageURI(AudioCacheServer.wrapCoverUrl(current.cover));
        else
            playerCover.setController(null);
        playerTitle.setText(current.title);
        playerArtist.setText(current.artist);
        fmMark.setVisibility(current.flex ? View.VISIBLE : View.GONE);
        playerDuration.setText(TextUtils.formatDuration(current.duration));
        // The bar's range is the track duration, and onProgress fills it with positions converted
        // from milliseconds to whole seconds.
        playerSeek.setMax(current.duration);
        prevTrack = current;
    }

    protected void updatePlayerAddStatus(MusicTrack current) {
        // The click handler reads this selected flag to choose between removing and adding the
        // track.
        playerAdd.setSelected(AccountsManager.getCurrentId() == current.ownerId);
        if (AccountsManager.getCurrentId() == current.ownerId) {
            int accent = SVApp.getThemeColor(R.attr.contrastColor);
            playerAdd.setColorFilter(accent);
            playerAdd.setImageResource(R.drawable.check);
        } else {
            int accent = SVApp.getThemeColor(R.attr.colorAccent);
            playerAdd.setColorFilter(accent);
            playerAdd.setImageResource(R.drawable.plus);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener outlives the view, which is why every callback checks for views first.
        PlayerController.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerController.unregisterListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_controls, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prevTrack = null;
        playerCover = view.findViewById(R.id.player_cover);
        fmMark = view.findViewById(R.id.fm_mark);
        playerTitle = view.findViewById(R.id.tv_player_title_big);
        playerArtist = view.findViewById(R.id.tv_player_artist_big);
        playerSeek = view.findViewById(R.id.player_seek);
        playerPlay = view.findViewById(R.id.iv_player_play_big);
        playerPlay.setOnClickListener(v -> {
            // Toggle: PLAYING becomes PAUSED, and any other state becomes PLAYING.
            PlayerController.PlayerState state = PlayerController.getCurrentState();
            PlayerController.setCurrentState(state.equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
        });
        view.findViewById(R.id.iv_player_next_big).setOnClickListener(v -> PlayerController.skipToNext());
        view.findViewById(R.id.iv_player_back_big).setOnClickListener(v -> PlayerController.skipToPrevious());
        playerDuration = view.findViewById(R.id.tv_player_duration);
        playerCur = view.findViewById(R.id.tv_player_current);
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user changes count, so the setProgress calls in onProgress never cause a
                // seek; during a drag only the label follows the thumb, and any other user change
                // seeks at once.
                if (b) {
                    if (isPlayerSeekingNow)
                        playerCur.setText(TextUtils.formatDuration(i));
                    else
                        PlayerController.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isPlayerSeekingNow = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isPlayerSeekingNow = false;
                // A drag produces a single seek, at release, to the thumb's final position.
                PlayerController.seekTo(seekBar.getProgress());
            }
        });
        view.findViewById(R.id.iv_player_menu).setOnClickListener(v -> {
            MusicTrack current = PlayerController.getCurrentTrack();
            // The menu does nothing when no track is loaded.
            if (current != null)
                MusicCardSheet.create(current).show(getChildFragmentManager());
        });
        playerAdd = view.findViewById(R.id.iv_player_add);
        playerAdd.setOnClickListener(v -> {
            // Selected means the current account owns the track, so the tap asks before removing
            // it; otherwise the track is added without a prompt.
            if (playerAdd.isSelected()) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.confirmation).setMessage(R.string.delete_audio_sure)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> PlayerController.removeCurrent()).create().show();
            } else
                PlayerController.addCurrent();
        });
        // Fills the new view from the current player state right away instead of waiting for the
        // next callback.
        bindPlayer(PlayerController.getCurrentTrack(), PlayerController.getCurrentState());
    }

    @Override
    public void onTrackChanged(MusicTrack current) {
        if (playerCur == null)
            return;
        bindPlayer(current, PlayerController.getCurrentState());
        // A new track starts at zero, so the label and both bars lose the old track's position and
        // buffer.
        playerCur.setText(TextUtils.formatDuration(0));
        playerSeek.setProgress(0);
        playerSeek.setSecondaryProgress(0);
    }

    @Override
    public void onTrackListChanged(List<MusicTrack> tracks) {

    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        bindPlayer(PlayerController.getCurrentTrack(), state);
    }

    @Override
    public void onProgress(long msPosition) {
        // Whole seconds, truncated: 125400 ms gives 125.
        int sPosition = (int) (msPosition / 1000);
        // Skipped while dragging so the thumb doesn't jump back under the finger.
        if (PlayerController.getCurrentTrack() == null || isPlayerSeekingNow)
            return;
        // The view update runs later through ViewUtils.uiHandler, so the view check is repeated
        // inside the posted block.
        ViewUtils.uiHandler.post(() -> {
            if (playerCur == null)
                return;
            playerSeek.setProgress(sPosition);
            // The secondary bar shows the buffered position, converted to seconds the same way.
            playerSeek.setSecondaryProgress((int) (PlayerController.getPlayer().getBufferedPosition() / 1000));
            playerCur.setText(TextUtils.formatDuration(sPosition));
        });
    }

    @Override
    public void onTrackAdded() {
        // Only the add button depends on ownership, so only it is refreshed.
        updatePlayerAddStatus(PlayerController.getCurrentTrack());
    }
}
