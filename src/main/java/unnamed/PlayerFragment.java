/*
 * Shows the now-playing screen and keeps it in step with PlayerController. The fragment registers
 * as a player listener in onCreate and unregisters in onDestroy. The track and state callbacks,
 * and onViewCreated, all go through updateState, which refills the title, artist, duration, seek
 * bar and icons only when the track differs from currentTrack. Three springs give the play/pause,
 * next and previous buttons a shrink-and-regrow press effect, and the play/pause spring also swaps
 * that button's icon. The isSeeking flag keeps progress callbacks from moving the seek bar while
 * the user drags it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;

import ru.quavorio.sovalite.R;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PlayerFragment extends Fragment implements PlayerController.PlayerListener {
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private TextView durationText;
    private TextView positionText;
    private AppCompatSeekBar seekBar;
    private TextView titleText;
    private TextView artistText;
    private ImageView likeButton;
    private Audio currentTrack;
    private Spring playAnimator, nextAnimator, prevAnimator;
    /**
     * isPaused is the latest reported state, and wasPaused is the state whose icon is on screen,
     * starting as true. The two differ from a state change until the play spring's listener swaps
     * the icon. isSeeking is true only while a finger is on the seek bar.
     */
    private boolean isPaused, isSeeking = false, wasPaused = true;
    private View controlsView;
    /**
     * Margin applied to both sides of the controls row; when the host is MainActivity2,
     * onViewCreated replaces it with the activity's coverWidth.
     */
    private int horizontalMarginPx = SVApp.dpToPx(24);

    @SuppressLint("SetTextI18n")
    public void updateState(Audio track, PlayerController.PlayerState state) {
        // The listener is registered in onCreate, so callbacks can arrive before onViewCreated
        // binds the views; a null button means there is nothing to draw yet.
        if (playPauseButton == null) return;
        isPaused = state.equals(PlayerController.PlayerState.PAUSED);
        // On a state change, the spring is restarted from 1 toward 0; its listener then shrinks
        // and regrows the button and swaps the icon.
        if (wasPaused != isPaused) {
            playAnimator.setEndValue(0.);
            playAnimator.setCurrentValue(1.);
        }
        // Track details are redrawn only for a track that is not equal to the shown one, so
        // repeated state callbacks do not reset them; onTrackUpdated refreshes just the like
        // button.
        if (track != null && (currentTrack == null || !currentTrack.equals(track))) {
            updateLikeButton(track);
            titleText.setText(track.title);
            artistText.setText(track.artist);
            // The artist line is tinted and clickable only when the track has main artists;
            // passing a null listener removes a click handler left by an earlier track.
            artistText.setTextColor(SVApp.resolveColor(track.mainArtists.isEmpty() ? android.R.attr.textColorPrimary : 2130968784));
            artistText.setOnClickListener(track.mainArtists.isEmpty() ? null : v -> showTrackMenu(track, v));
            durationText.setText(TextUtils2.formatDuration(track.duration));
            // onProgress sets progress in whole seconds (milliseconds divided by 1000), and the
            // bar's maximum is the track's duration value.
            seekBar.setMax(track.duration);
            if (track.podcast) {
                nextButton.setImageResource(2131231071);
                prevButton.setImageResource(2131231117);
            } else {
                nextButton.setImageResource(2131231129);
                prevButton.setImageResource(2131231130);
            }
            // Remembered so that the next call for the same track skips the redraw.
            currentTrack = track;
        }
    }

    /**
     * With a single main artist, that artist's page opens directly. Otherwise an action sheet
     * lists the artists, each item's value being its index in mainArtists, and the click handler
     * reads that index back to pick the artist.
     */
    private void showTrackMenu(Audio track, View anchor) {
        MainActivity2 mainActivity = (MainActivity2) getActivity();
        if (mainActivity == null) return;
        if (track.mainArtists.size() == 1) {
            mainActivity.showFragment(ArtistFragment.newInstance(track.mainArtists.get(0).id));
        } else {
            List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
            for (int i = 0; i < track.mainArtists.size(); i++)
                items.add(new ActionSheetDialog.ActionSheetItem(i, track.mainArtists.get(i).name));
            UiHelper.createActionSheet(mainActivity)
                    .setItems(items)
                    .setClickListener(i -> {
                        mainActivity.showFragment(ArtistFragment.newInstance(track.mainArtists.get(i.value).id));
                        return true;
                    })
                    .present();
        }
    }

    public void setHorizontalMargin(int margin) {
        horizontalMarginPx = margin;
        // Before the view exists, only the field is stored; onViewCreated applies it, or replaces
        // it with coverWidth when the host is MainActivity2.
        if (controlsView != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) controlsView.getLayoutParams();
            mlp.setMarginStart(horizontalMarginPx);
            mlp.setMarginEnd(horizontalMarginPx);
            controlsView.requestLayout();
        }
    }

    protected void updateLikeButton(Audio track) {
        // Selected means the current account owns the track or it is a favourite; onLikeClicked
        // reads this selected flag to decide between enabling and disabling.
        likeButton.setSelected(AccountManager.getCurrentId() == track.ownerId || track.favorite);
        if (AccountManager.getCurrentId() == track.ownerId || track.favorite) {
            likeButton.setColorFilter(SVApp.resolveColor(2130968784));
            likeButton.setImageResource(track.podcast ? 2131231069 : 2131230871);
        } else {
            int col = SVApp.resolveColor(2130968749);
            likeButton.setColorFilter(col);
            likeButton.setImageResource(track.podcast ? 2131231070 : 2131231236);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime, not the view's, which is why the
        // view-dependent callbacks check for null views.
        PlayerController.addListener(this);
        playAnimator = SVApp.getSpringSystem().createSpring();
        nextAnimator = SVApp.getSpringSystem().createSpring();
        prevAnimator = SVApp.getSpringSystem().createSpring();
        // Each spring gets a tension of 200 through configureSpring.
        configureSpring(playAnimator.getSpringConfig());
        configureSpring(nextAnimator.getSpringConfig());
        configureSpring(prevAnimator.getSpringConfig());
        playAnimator.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                float v = (float) animation.getCurrentValue();
                // The value runs from 1 to 0 and is mirrored around 0.5, so the scale dips and
                // returns: 0.8 gives 0.8, 0.3 gives 0.7, and 0 gives 1. The icon is swapped on the
                // first update where the value is at least 0.5 and the states differ.
                if (v < .5f) v = 1 - v;
                else if (wasPaused != isPaused) {
                    playPauseButton.setImageResource(isPaused ? 2131231229 : 2131231220);
                    wasPaused = isPaused;
                }
                playPauseButton.setScaleX(v);
                playPauseButton.setScaleY(v);
            }
        });
    }

    /**
     * Same mirrored scaling as the play spring, without an icon swap; it is attached in
     * onViewCreated because the button views do not exist in onCreate.
     */
    private SpringListener createScaleListener(View view) {
        return new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                float v = (float) animation.getCurrentValue();
                if (v < .5f) v = 1 - v;
                view.setScaleX(v);
                view.setScaleY(v);
            }
        };
    }

    private void configureSpring(SpringConfig c) {
        c.tension = 200;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: stops receiving player callbacks and destroys all three springs.
        PlayerController.removeListener(this);
        playAnimator.destroy();
        nextAnimator.destroy();
        prevAnimator.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558641, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.track_name);
        artistText = view.findViewById(R.id.track_artist);
        seekBar = view.findViewById(R.id.seek_bar);
        playPauseButton = view.findViewById(R.id.play_pause);
        controlsView = view.findViewById(R.id.player_controls);
        playPauseButton.setOnClickListener(v -> onPlayPauseClicked(v));
        nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(this::onNextClicked);
        nextAnimator.addListener(createScaleListener(nextButton));
        prevButton = view.findViewById(R.id.prev);
        prevButton.setOnClickListener(this::onPrevClicked);
        prevAnimator.addListener(createScaleListener(prevButton));
        durationText = view.findViewById(R.id.duration_text);
        positionText = view.findViewById(R.id.current_time_text);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user is dragging, only the time label follows the thumb, and the seek
                // happens once on release. User changes outside a drag seek immediately.
                if (fromUser) {
                    if (isSeeking) positionText.setText(TextUtils2.formatDuration(progress));
                    else PlayerController.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                PlayerController.seek(seekBar.getProgress());
            }
        });
        view.findViewById(R.id.cover).setOnClickListener(v -> onArtworkClicked(view, v));
        likeButton = view.findViewById(R.id.like);
        likeButton.setOnClickListener(this::onLikeClicked);
        // The controls' side margins match the activity's coverWidth when the host is
        // MainActivity2; otherwise the stored margin is used.
        if (getActivity() instanceof MainActivity2) horizontalMarginPx = ((MainActivity2) getActivity()).coverWidth;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) controlsView.getLayoutParams();
        mlp.setMarginStart(horizontalMarginPx);
        mlp.setMarginEnd(horizontalMarginPx);
        // Cleared so that updateState treats the current track as new and fills the freshly bound
        // views.
        currentTrack = null;
        updateState(PlayerController.getCurrentTrack(), PlayerController.getState());
    }

    /**
     * Toggles the state: PLAYING becomes PAUSED, and any other state becomes PLAYING.
     */
    private static void onPlayPauseClicked(View v) {
        PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING)
                ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
    }

    private void onNextClicked(View v) {
        PlayerController.next();
        // Starts the press effect by jumping to 1 and letting the spring settle at 0.
        nextAnimator.setEndValue(0.);
        nextAnimator.setCurrentValue(1.);
    }

    private void onPrevClicked(View v) {
        PlayerController.previous();
        prevAnimator.setEndValue(0.);
        prevAnimator.setCurrentValue(1.);
    }

    private static void onArtworkClicked(View root, View v) {
        Audio track = PlayerController.getCurrentTrack();
        if (track != null)
            TrackActionSheet.newInstance(root.getContext(), track).show();
    }

    private void onLikeClicked(View v) {
        // If the button is selected, a podcast is disabled at once, while music asks for
        // confirmation first, and yes calls onConfirmStop. If it is not selected, it is enabled.
        if (likeButton.isSelected()) {
            if (PlayerController.getCurrentTrack().podcast) PlayerController.disableMyStatus();
            else new AlertDialog.Builder(getActivity())
                    .setTitle(2131886258)
                    .setMessage(2131886297)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, PlayerFragment::onConfirmStop)
                    .create()
                    .show();
        } else PlayerController.enableMyStatus();
    }

    private static void onConfirmStop(DialogInterface d, int w) {
        PlayerController.disableMyStatus();
    }

    @Override
    public void onTrackChanged(Audio track) {
        // Skipped until onViewCreated has bound the views.
        if (positionText == null) return;
        updateState(track, PlayerController.getState());
        // A new track starts at position zero, with both the played and the secondary progress
        // cleared.
        positionText.setText(TextUtils2.formatDuration(0));
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
    }

    @Override
    public void onPlaylistChanged(List<Audio> playlist) {

    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        updateState(PlayerController.getCurrentTrack(), state);
    }

    @Override
    public void onProgress(long progress, long duration) {
        // Milliseconds are truncated to whole seconds, for example 61500 becomes 61.
        int progressSec = (int) (progress / 1000L);
        // No update while the user drags, so the thumb is not pulled away from the finger. The UI
        // work is posted to the main handler, and the secondary progress is the service's duration
        // in seconds.
        if (PlayerController.getCurrentTrack() != null && !isSeeking)
            UiHelper.mainHandler.post(() -> {
                seekBar.setProgress(progressSec);
                seekBar.setSecondaryProgress((int) (PlayerController.getPlayerService().getDuration() / 1000L));
                positionText.setText(TextUtils2.formatDuration(progressSec));
            });
    }

    @Override
    public void onTrackUpdated() {
        updateLikeButton(PlayerController.getCurrentTrack());
    }
}
