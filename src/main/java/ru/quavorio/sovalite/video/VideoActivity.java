/*
 * Runs a full-screen video player screen built on ExoPlayer, with its own controls in place of the
 * player's built-in controller. The video comes either from the saved state bundle or from a
 * network request that parses the intent string. After that, startPlayback builds a media source,
 * listens to the player, prepares it and fills the info views. The flags prepared, ended, failed
 * and restoredState are shared by the player callbacks and the click handlers. They keep the
 * ViewSwitcher, the play/pause/replay icon and the restored position in step. A 500 ms timer
 * refreshes progress, and one menu callback handles sharing, download, quality and speed.
 */
package ru.quavorio.sovalite.video;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import java.util.Timer;
import java.util.TimerTask;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.VideoOverlayFrameLayout;
import ru.quavorio.sovalite.view.menu.MenuDialog;

import unnamed.BaseActivity;
import unnamed.GetVideosRequest;
import unnamed.TextUtils2;
import unnamed.TimeFormatUtils;
import unnamed.UiHelper;
import unnamed.Video;

public class VideoActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, Player.EventListener {
    private TextView ownerNameView;
    private TextView ownerLinkView;
    private TextView titleView;
    private TextView viewsView;
    private TextView currentTimeView;
    private TextView durationView;
    private SimpleDraweeView thumbnailView;
    private AppCompatSeekBar seekBar;
    private AppCompatImageView playButton;
    private ViewSwitcher switcher;
    private VideoOverlayFrameLayout overlayLayout;

    /**
     * Null until restored from the bundle or loaded by loadVideo; bindVideo, the menu actions and
     * createMediaSource all dereference it.
     */
    private Video video;
    private UserProfile owner;
    /**
     * Read from the intent only when no video was restored, and parsed by loadVideo.
     */
    private String videoParam;
    private Handler handler = UiHelper.mainHandler;
    /**
     * True once the player has reached STATE_READY since the last prepare, which also means the
     * switcher is showing the player view rather than the loading view.
     */
    private boolean prepared = false;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private float playbackSpeed;
    /**
     * Menu item id of the chosen quality; createMediaSource switches on it, and the default auto
     * id resolves to getBestUrl.
     */
    private int selectedQualityId = R.id.quality_auto;
    private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    /**
     * Its task runs on the timer's own thread, so it only posts work to the main handler.
     */
    private Timer progressTimer = new Timer();
    /**
     * userSeeking is true between touch start and stop on the seek bar; restoredState is cleared
     * once the saved position has been applied; playingNow holds the saved play-when-ready value.
     */
    private boolean userSeeking = false, restoredState, playingNow;
    /**
     * Saved position in milliseconds, as returned by getCurrentPosition.
     */
    private long seekPosition;
    /**
     * ended makes the next play button click a replay instead of a toggle; failed makes that
     * replay prepare the source again instead of seeking to zero.
     */
    private boolean ended, failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the inflated
        // views.
        setTheme(R.style.AppTheme_VideoPlayer);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.nothing);
        if (savedInstanceState != null) {
            video = savedInstanceState.getParcelable("loaded_video");
            owner = savedInstanceState.getParcelable("loaded_owner");
            playingNow = savedInstanceState.getBoolean("playing_now");
            seekPosition = savedInstanceState.getLong("seek");
            restoredState = true;
        }
        // With no restored video, the intent must carry a "video" string; otherwise creation fails
        // immediately.
        if (video == null) {
            videoParam = getIntent().getStringExtra("video");
            if (videoParam == null)
                throw new RuntimeException("Video is null!");
        }
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.player_activity);
        ProgressBar progressBar = findViewById(R.id.progress);
        // tint taken from a theme attribute
        progressBar.getIndeterminateDrawable().setColorFilter(SVApp.resolveColor(2130969097), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.video_info_button).setOnClickListener(this::onInfoButtonClick);
        findViewById(R.id.options_button).setOnClickListener(this::onOptionsButtonClick);
        findViewById(R.id.close_button).setOnClickListener(this::onCloseButtonClick);
        AppCompatImageView fullscreenButton = findViewById(R.id.fullscreen_button);
        // The orientation is captured once here, so the fullscreen button always requests the
        // opposite of the orientation this instance was created with.
        boolean isLandscape = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        fullscreenButton.setOnClickListener(v -> onFullscreenButtonClick(isLandscape, v));
        fullscreenButton.setImageResource(isLandscape ? R.drawable.ic_fullscreen_exit_24dp : R.drawable.ic_fullscreen_24dp);
        // The player is built before initControls and startPlayback, which both use it.
        player = new SimpleExoPlayer.Builder(this).build();
        // One data source factory, carrying the API user agent, serves both the progressive and
        // the HLS sources.
        dataSourceFactory = new DefaultDataSourceFactory(this, APIExecutor.getFullAgent());
        playbackSpeed = AppSettings.getPlaybackSpeed();
        player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        switcher = findViewById(R.id.switcher);
        ownerNameView = findViewById(R.id.video_owner);
        ownerLinkView = findViewById(R.id.video_owner_link);
        thumbnailView = findViewById(R.id.thumbnail_view);
        titleView = findViewById(R.id.video_title);
        viewsView = findViewById(R.id.video_views);
        seekBar = findViewById(R.id.seekbar);
        currentTimeView = findViewById(R.id.current_time);
        durationView = findViewById(R.id.duration);
        playButton = findViewById(R.id.play_button);
        overlayLayout = findViewById(R.id.overlay_frame);
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        playerView.setUseController(false);
        initControls();

        // A restored instance already has video and owner, so it skips the network request.
        if (video == null)
            loadVideo();
        else
            startPlayback();
        // Zero delay, then every 500 ms; the posted updateProgress ignores ticks until the player
        // is ready.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                postProgressUpdate();
            }
        }, 0, 500);
        // Keeps the display awake for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onInfoButtonClick(View v) {
        showQualityMenu();
    }

    private void onOptionsButtonClick(View v) {
        showOptionsMenu();
    }

    private void onCloseButtonClick(View v) {
        finish();
    }

    /**
     * Requesting the other orientation flips between portrait and landscape.
     */
    private void onFullscreenButtonClick(boolean isLandscape, View v) {
        setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first so no further progress updates get posted against a
        // released player.
        progressTimer.cancel();
        player.setPlayWhenReady(false);
        player.stop(true);
        player.release();
    }

    private void initControls() {
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this::onPlayButtonClick);
        // Without saved state the icon stays as the layout defines it.
        if (restoredState) playButton.setImageResource(playingNow ? R.drawable.ic_pause_24dp : R.drawable.ic_play_24dp);
    }

    /**
     * Three paths: after a natural end it seeks to zero and plays; after an error it prepares a
     * fresh source; otherwise it toggles play-when-ready and swaps the icon to match.
     */
    private void onPlayButtonClick(View v) {
        if (ended) {
            ended = false;
            if (failed) {
                // Flips the switcher back to the loading view only if a ready state had shown the
                // player. Clearing prepared lets the next ready state flip it forward again, so
                // the two showNext calls stay paired.
                if (prepared)
                    switcher.showNext();
                prepared = false;
                player.prepare(createMediaSource());
                player.setPlayWhenReady(true);
            } else {
                player.seekTo(0L);
                player.setPlayWhenReady(true);
            }
            playButton.setImageResource(R.drawable.ic_pause_24dp);
            return;
        }
        // For example, while paused getPlayWhenReady is false, so this click starts playback and
        // shows the pause icon.
        boolean newState = !player.getPlayWhenReady();
        playButton.setImageResource(newState ? R.drawable.ic_pause_24dp : R.drawable.ic_play_24dp);
        player.setPlayWhenReady(newState);
    }

    /**
     * Needs both video and owner to be non-null. The seek bar is measured in seconds, because
     * video.duration is its max and progress elsewhere is milliseconds divided by 1000.
     */
    private void bindVideo() {
        ownerNameView.setText(owner.getFullName());
        ownerLinkView.setText(TimeFormatUtils.formatRelativeTime(this, video.date));
        thumbnailView.setImageURI(owner.photo200);
        titleView.setText(video.title);
        viewsView.setText(getString(R.string.views_plural, String.valueOf(video.views)));
        currentTimeView.setText(TextUtils2.formatDuration(0));
        durationView.setText(TextUtils2.formatDuration(video.duration));
        seekBar.setProgress(0);
        seekBar.setMax(video.duration);
        overlayLayout.show();
        thumbnailView.setOnClickListener(this::onOwnerClick);
    }

    /**
     * Hands the owner's id back to the caller as the activity result and closes the screen.
     */
    private void onOwnerClick(View v) {
        Intent data = new Intent();
        data.putExtra("user_id", owner.id);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showOptionsMenu() {
        new MenuDialog(this, R.menu.video_menu)
                .setOnItemClickListener(this)
                .showIn(getSupportFragmentManager());
    }

    private void showQualityMenu() {
        new MenuDialog(this, 2131623972)
                .setOnItemClickListener(this)
                .showIn(getSupportFragmentManager());
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade animation applies to leaving this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.nothing);
        player.setPlayWhenReady(false);
        // Stopping here ends playback at once, before onDestroy runs; stop(true) also resets the
        // player.
        player.stop(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the loaded video and owner lets a recreated screen skip the network load.
        outState.putParcelable("loaded_video", video);
        outState.putParcelable("loaded_owner", owner);
        outState.putBoolean("playing_now", player.getPlayWhenReady());
        // Milliseconds; applied by onPlayerStateChanged on the first ready state after recreation.
        outState.putLong("seek", player.getCurrentPosition());
    }

    private void loadVideo() {
        // The part before the first underscore, minus its first five characters, must parse as an
        // integer, or parseInt throws before any request. For example "abcde12_34" gives 12, and
        // "12_34" is passed on as the video identifier.
        String[] split = videoParam.split("_");
        new GetVideosRequest(Integer.parseInt(split[0].substring(5)), 0, 1, 0, videoParam.substring(5)).exec(new ApiCallback<GetVideosRequest.VideosResult>() {
            @Override
            public void onSuccess(GetVideosRequest.VideosResult data) {
                owner = data.owner;
                // Only the first returned video is used.
                video = data.videos.get(0);
                // Posted to the main handler so player setup and view binding run on the UI
                // thread. A screen that is closing by then does not start playback.
                handler.post(() -> {
                    if (!isFinishing() && !isDestroyed())
                        startPlayback();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // A failed load shows an error and closes the screen, as the player is never
                // prepared.
                e.printStackTrace();
                handler.post(() -> {
                    Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    private void startPlayback() {
        MediaSource mediaSource = createMediaSource();
        // The listener is added before prepare so the first state changes, including the first
        // ready state, are seen.
        player.addListener(this);
        if (restoredState) {
            player.setPlayWhenReady(playingNow);
            // saved position is restored once the player is ready
        } else player.setPlayWhenReady(true);
        player.prepare(mediaSource);
        // Runs right after prepare, so the info views are filled while the loading view is still
        // shown.
        bindVideo();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Marking failed and ended routes the next play button click to a full re-prepare.
        failed = true;
        showReplayIcon();
    }

    private void showReplayIcon() {
        ended = true;
        playButton.setImageResource(R.drawable.ic_replay_24dp);
    }

    @Override
    public void onSeekProcessed() {
        // The position is converted from milliseconds to seconds to match the bar; for example,
        // 75400 ms becomes 75.
        int progress = (int) (player.getCurrentPosition() / 1000);
        if (!userSeeking) {
            // The animated setProgress overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                seekBar.setProgress(progress, true);
            else seekBar.setProgress(progress);
        } // else do nothing, in other case user can't change progress value
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // On the first ready state, show the player and restore the saved position
        if (playbackState == Player.STATE_READY && !prepared) {
            // Setting prepared before posting keeps a later ready state from flipping the switcher
            // a second time.
            prepared = true;
            handler.post(() -> showPlayerView());
            if (restoredState) {
                restoredState = false;
                // The seek happens only once, because restoredState is cleared first.
                player.seekTo(seekPosition);
            }
        }
        if (playbackState == Player.STATE_ENDED) {
            // show replay icon
            showReplayIcon();
        }
    }

    private void showPlayerView() {
        switcher.showNext();
    }

    private void postProgressUpdate() {
        handler.post(this::updateProgress);
    }

    /**
     * Nothing changes while loading or buffering, since both checks must pass. The second bar
     * shows the buffered position, also in seconds.
     */
    private void updateProgress() {
        if (prepared && player.getPlaybackState() == Player.STATE_READY) {
            // For example, 61500 ms gives 61 seconds for both the label and the bar.
            int progress = (int) (player.getCurrentPosition() / 1000);
            currentTimeView.setText(TextUtils2.formatDuration(progress));
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress((int) (player.getBufferedPosition() / 1000));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the bar's value is in seconds. Widening to long before
        // multiplying keeps large values from overflowing int, so 90 becomes 90000 ms.
        if (fromUser)
            player.seekTo((long)progress * 1000);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps onSeekProcessed from moving the bar under the user's finger.
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
    }

    /**
     * Built from the video's owner id and video id joined by an underscore.
     */
    private String getShareUrl() {
        return "https://vk.com/video" + video.ownerId + "_" + video.id;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_link:
                TextUtils2.copyToClipboard(getShareUrl());
                return true;
            case R.id.open_in_browser:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getShareUrl()));
                startActivity(intent);
                return true;
            case R.id.download_video:
                // On API 23 and later, without write permission, it only asks for it and returns
                // false, so nothing is downloaded on this click.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                    return false;
                }
                // The characters ? \ / * " < > | are replaced with underscores, so the title a/b?
                // is saved as a_b_.mp4 in Downloads.
                String fileName = video.title.replaceAll("[?\\\\/*\"<>|]", "_");
                // Always downloads the getBestUrl link, whatever quality is selected for playback.
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(video.getBestUrl()));
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".mp4");
                req.allowScanningByMediaScanner();
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                DownloadManager manager = (DownloadManager) SVApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(req);
                return true;
            case R.id.select_video_quality:
                MenuDialog menu = new MenuDialog(this, R.menu.video_quality_menu)
                        .setOnItemClickListener(this);
                Menu menuInstance = menu.getMenu();
                // The check mark shows the current selection, and must be set before items are
                // removed.
                menuInstance.findItem(selectedQualityId).setIcon(R.drawable.ic_check_black_24dp);
                // Options whose link is empty are removed. The item with id 2131362691 depends on
                // hlsUrl, matching createMediaSource, which treats that id as the HLS choice.
                if (video.hlsUrl.isEmpty())
                    menuInstance.removeItem(2131362691);
                if (video.url240.isEmpty())
                    menuInstance.removeItem(R.id.quality_240);
                if (video.url360.isEmpty())
                    menuInstance.removeItem(R.id.quality_360);
                if (video.url480.isEmpty())
                    menuInstance.removeItem(R.id.quality_480);
                if (video.url720.isEmpty())
                    menuInstance.removeItem(R.id.quality_720);
                if (video.url1080.isEmpty())
                    menuInstance.removeItem(R.id.quality_1080);
                menu.showIn(getSupportFragmentManager());
                return true;
            // Returns the whole video to the caller under "attach" and closes the screen.
            case R.id.share_vk:
                Intent data = new Intent();
                data.putExtra("attach", video);
                setResult(RESULT_OK, data);
                finish();
                return true;
            case R.id.select_playback_speed:
                menu = new MenuDialog(this, R.menu.video_speed_menu)
                        .setOnItemClickListener(this);
                menuInstance = menu.getMenu();
                menuInstance.findItem(speedToMenuId(playbackSpeed)).setIcon(R.drawable.ic_check_black_24dp);
                menu.showIn(getSupportFragmentManager());
                return true;
            case R.id.quality_auto:
            case 2131362691:
            case R.id.quality_240:
            case R.id.quality_360:
            case R.id.quality_480:
            case R.id.quality_720:
            case R.id.quality_1080:
                // The new id is stored before reloading because createMediaSource reads it.
                selectedQualityId = item.getItemId();
                reloadMediaSource();
                return true;
            case R.id.speed_0_25:
            case R.id.speed_0_5:
            case R.id.speed_0_75:
            case R.id.speed_1_0:
            case R.id.speed_1_25:
            case R.id.speed_1_5:
            case R.id.speed_2_0:
                playbackSpeed = menuIdToSpeed(item.getItemId());
                // Saved in settings so the next player screen starts at this speed.
                AppSettings.setPlaybackSpeed(playbackSpeed);
                player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
                return true;
        }
        return false;
    }

    private MediaSource createMediaSource() {
        // uri stays null only when useHls is set, so the progressive branch always gets a link
        // chosen from the switch. An explicit quality uses that size's link, and any other id,
        // auto included, falls to getBestUrl.
        String uri = null;
        boolean useHls = false;
        // without an mp4 link the default quality falls back to the HLS stream
        if (video.getBestUrl().isEmpty() && selectedQualityId == R.id.quality_auto)
            useHls = true;
        else
            switch (selectedQualityId) {
                case R.id.quality_240:
                    uri = video.url240;
                    break;
                case R.id.quality_360:
                    uri = video.url360;
                    break;
                case R.id.quality_480:
                    uri = video.url480;
                    break;
                case R.id.quality_720:
                    uri = video.url720;
                    break;
                case R.id.quality_1080:
                    uri = video.url1080;
                    break;
                case 2131362691:
                    useHls = true;
                    break;
                default:
                    uri = video.getBestUrl();
                    break;
            }
        // The HLS source retries failed loads at least three times under the default load error
        // policy.
        if (useHls)
            return new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(video.hlsUrl)));
        // The progressive source reuses the one extractors factory created with the screen.
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(uri)));
    }

    private void reloadMediaSource() {
        player.stop(true);
        // Same pairing as on replay: show the loading view now if the player was shown, and flip
        // back on the next ready state. Play-when-ready is left untouched, so the previous play or
        // pause state carries over.
        if (prepared)
            switcher.showNext();
        prepared = false;
        // The new source is built from the current selectedQualityId.
        player.prepare(createMediaSource());
    }

    /**
     * Matches on the float's string form: 0.5f gives "0.5" and 2f gives "2.0". Any other speed,
     * such as 1.1, falls back to the 1.0 item, so a check mark is always placed.
     */
    private int speedToMenuId(float speed) {
        switch (String.valueOf(speed)) {
            case "0.25":
                return R.id.speed_0_25;
            case "0.5":
                return R.id.speed_0_5;
            case "0.75":
                return R.id.speed_0_75;
            case "1.0":
                return R.id.speed_1_0;
            case "1.25":
                return R.id.speed_1_25;
            case "1.5":
                return R.id.speed_1_5;
            case "2.0":
                return R.id.speed_2_0;
            default:
                return R.id.speed_1_0;
        }
    }

    /**
     * The inverse of speedToMenuId; speed_1_0 and any unknown id both fall through to the default
     * of 1.
     */
    private float menuIdToSpeed(int id) {
        switch (id) {
            case R.id.speed_0_25:
                return 0.25f;
            case R.id.speed_0_5:
                return 0.5f;
            case R.id.speed_0_75:
                return 0.75f;
            case R.id.speed_1_25:
                return 1.25f;
            case R.id.speed_1_5:
                return 1.5f;
            case R.id.speed_2_0:
                return 2f;
            default:
                return 1f;
        }
    }
}
