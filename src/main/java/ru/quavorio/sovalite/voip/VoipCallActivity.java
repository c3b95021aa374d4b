package ru.quavorio.sovalite.voip;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.videoengine.VideoCapture;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

import unnamed.BitmapBlurProcessor;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import unnamed.ColorUtils2;
import unnamed.GetUsersRequest;
import unnamed.UiHelper;

/**
 * Call screen. It listens to the shared CallManager from onCreate until onDestroy, and holds a
 * wake lock for the same span.
 */
public class VoipCallActivity extends AppCompatActivity implements CallManager.CallListener, View.OnClickListener {
    /**
     * Maps each RGB channel c to 255 - c and leaves alpha unchanged; for example, c = 200 becomes
     * 55.
     */
    private static final float[] INVERT_MATRIX = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

    private CallManager callManager = CallManager.getInstance();
    private FrameLayout fullscreenContainer, pipContainer, controlsContainer;
    private TextView statusText, statusTextCopy, nameText, nameTextCopy;
    private ImageView speakerButton, muteButton, avatarImage;
    private SimpleDraweeView photoView, photoViewPip, backgroundPhoto;
    private ViewGroup.MarginLayoutParams avatarLayoutParams;
    private int avatarMarginTop = SVApp.dpToPx(8);
    private PowerManager.WakeLock proximityLock;
    private boolean muted, speakerOn, ended, incoming, finishing = false;
    private ImageView dimOverlay;
    private SurfaceView videoSurface;
    private LinearLayout incomingLayout, activeLayout;
    private Handler uiHandler = UiHelper.mainHandler;
    private Timer callTimer;
    private int callDurationSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the layout is inflated after it.
        ColorUtils2.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        pipContainer = findViewById(R.id.pip_container);
        controlsContainer = findViewById(R.id.controls_container);
        controlsContainer.setVisibility(View.GONE);
        nameText = findViewById(R.id.name_text);
        nameTextCopy = findViewById(R.id.name_text_copy);
        statusText = findViewById(R.id.status_text);
        statusTextCopy = findViewById(R.id.status_text_copy);
        avatarImage = findViewById(R.id.avatar_image);
        // These params are changed in place by updateAvatarMargin, which is why requestLayout
        // follows each change.
        avatarLayoutParams = (ViewGroup.MarginLayoutParams) avatarImage.getLayoutParams();
        muteButton = findViewById(R.id.mute_btn);
        speakerButton = findViewById(R.id.speaker_btn);
        photoView = findViewById(R.id.photo);
        photoViewPip = findViewById(R.id.photo_pip);
        backgroundPhoto = findViewById(R.id.photo_background);
        dimOverlay = findViewById(R.id.dim);

        findViewById(R.id.end_call).setOnClickListener(this::onHangupClicked);
        activeLayout = findViewById(R.id.active_layout);
        incomingLayout = findViewById(R.id.incoming_layout);
        incomingLayout.setVisibility(View.GONE);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        setButtonState(muteButton, false);
        setButtonState(speakerButton, false);
        findViewById(R.id.decline_btn).setOnClickListener(this::onDeclineClicked);
        findViewById(R.id.accept_btn).setOnClickListener(this::onAcceptClicked);
        incoming = getIntent().getBooleanExtra("incoming", false);
        // Falls back to 0 when the extra is missing. createIntent writes both extras under these
        // keys.
        int peerId = getIntent().getIntExtra("peer_id", 0);
        new GetUsersRequest(peerId, new String[] { "photo_200" }).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                handleUsers((List) response);
            }

            public void handleUsers(List<UserProfile> response) {
                // Only the first profile is used, so the response must hold at least one entry.
                UserProfile op = response.get(0);
                // View changes are posted to the UI thread, so this callback need not run on the
                // main thread.
                runOnUiThread(() -> this.showProfile(op));
            }

            private void showProfile(UserProfile op) {
                setNames(op.getFullName());
                setStatus(getString(R.string.calling));
                setAvatar(op.photo200);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
        videoSurface = findViewById(R.id.video_surface);

        // Incoming calls start with the avatar at its top margin, fully opaque, and with
        // accept/decline in place of the active controls.
        if (incoming) {
            avatarLayoutParams.topMargin = avatarMarginTop;
            avatarImage.setAlpha(1f);
            incomingLayout.setVisibility(View.VISIBLE);
            activeLayout.setVisibility(View.GONE);
            setStatus(getString(R.string.calling_incoming));
        }

        View pipBtn = findViewById(R.id.pip_btn);
        // PictureInPictureParams needs API 26. Below that, both the button and the PiP container
        // are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pipBtn.setVisibility(View.GONE);
            pipContainer.setVisibility(View.GONE);
        } else {
            pipBtn.setOnClickListener(this::onPipClicked);
        }

        // Added before the possible finish() below; onDestroy removes it either way.
        callManager.listeners.add(this);
        // A copy recreated after the call ended closes at once, using the flag written in
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("ended"))
            finish();

        getWindow().setStatusBarColor(0xFF000000);
        // Lets the call screen appear over the lock screen and keeps the display on while it is
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        acquireProximityLock();
    }

    private void onHangupClicked(View v) {
        endCall();
    }

    private void onDeclineClicked(View v) {
        endCall();
    }

    private void onAcceptClicked(View v) {
        callManager.accept();
    }

    private void onPipClicked(View v) {
        enterPip();
    }

    @SuppressLint("WakelockTimeout")
    private void acquireProximityLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired with no timeout, hence the suppressed lint warning. onDestroy releases it, once
        // per activity instance.
        proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sovalite:vk_call_proximity");
        proximityLock.acquire();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The camera surface is bound only when overlays are allowed; below API 23 the check
        // always passes.
        if (hasOverlayPermission())
            VideoCapture.SetSurfaceForCamera(this, true, videoSurface);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
    }

    @Override
    public void onCallRinging() {
        runOnUiThread(this::fadeInDim);
    }

    private void fadeInDim() {
        // Fades the dim overlay from transparent to opaque in 140 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(140);
        anim.addUpdateListener(this::updateDimAlpha);
        anim.start();
    }

    private void updateDimAlpha(ValueAnimator anim) {
        dimOverlay.setAlpha((Float) anim.getAnimatedValue());
    }

    @Override
    public void onCallStateIdle() {
    }

    private void showActiveLayout() {
        incomingLayout.setVisibility(View.GONE);
        activeLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("DefaultLocale")
    private String formatDuration() {
        // Minutes are not capped at 60; 125 s shows "2:05" and 3725 s shows "62:05".
        int min = callDurationSeconds / 60, sec = callDurationSeconds % 60;
        return String.format("%d:%02d", min, sec);
    }

    @Override
    public void onCallConnected() {
        runOnUiThread(this::startCallTimer);
    }

    private void startCallTimer() {
        showActiveLayout();
        setStatus(formatDuration());
        callTimer = new Timer();
        Timer timer = callTimer;
        // Delay 0 means the first tick adds a second at once, so "0:00" is replaced by "0:01"
        // right away, then updates every 1000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                callDurationSeconds++;
                runOnUiThread(this::updateLabel);
            }

            private void updateLabel() {
                setStatus(formatDuration());
            }
        }, 0, 1000);
        // When an incoming call connects, the avatar slides up 40 dp and fades out over 120 ms.
        if (incoming) {
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(120);
            int topOffset = SVApp.dpToPx(40);
            anim.addUpdateListener(a -> updateAvatarMargin(topOffset, a));
            anim.start();
        }
    }

    private void updateAvatarMargin(int topOffset, ValueAnimator anim) {
        float val = (Float) anim.getAnimatedValue();
        // With an 8 dp start margin, val 0.5 gives -12 dp at alpha 0.5, and val 1 gives -32 dp at
        // alpha 0.
        avatarLayoutParams.topMargin = (int) (avatarMarginTop - topOffset * val);
        avatarImage.setAlpha(1 - val);
        avatarImage.requestLayout();
    }

    @Override
    public void onCallEnded() {
        runOnUiThread(this::showEndedThenFinish);
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    /**
     * The finishing flag stops a second hangup from repeated hangup or decline taps.
     */
    private void endCall() {
        if (finishing)
            return;
        finishing = true;
        callManager.hangup();
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
        showEndedThenFinish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Saved so a recreated activity finishes itself in onCreate.
        outState.putBoolean("ended", ended);
    }

    private void showEndedThenFinish() {
        setStatus(getString(R.string.call_ended));
        // Leaves the "call ended" text visible for 3 s before the activity closes; ended is set
        // only then.
        uiHandler.postDelayed(this::finishCall, 3000);
    }

    private void finishCall() {
        ended = true;
        finish();
    }

    private void setButtonState(ImageView button, boolean active) {
        button.setBackgroundResource(active ? R.drawable.button_background_active : R.drawable.button_background_normal);
        // A null filter clears the inverting matrix when the button goes back to normal.
        button.getDrawable().setColorFilter(active ? new ColorMatrixColorFilter(INVERT_MATRIX) : null);
    }

    private void setAvatar(String url) {
        photoView.setImageURI(url);
        photoViewPip.setImageURI(url);
        // The background gets a blurred copy of the photo; the main and PiP views show it
        // unmodified.
        backgroundPhoto.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setPostprocessor(new BitmapBlurProcessor(10, 25, 2, true))
                        .build())
                .build());
    }

    /**
     * Each label has a copy, and both must always hold the same text.
     */
    private void setNames(String name) {
        nameText.setText(name);
        nameTextCopy.setText(name);
    }

    private void setStatus(String status) {
        statusText.setText(status);
        statusTextCopy.setText(status);
    }

    /**
     * These keys must match the ones read in onCreate.
     */
    public static Intent createIntent(Context app, int peerId, boolean incoming) {
        Intent intent = new Intent(app, VoipCallActivity.class);
        intent.putExtra("peer_id", peerId);
        intent.putExtra("incoming", incoming);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callManager.listeners.remove(this);
        proximityLock.release();
    }

    private void enterPip() {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        // Portrait 3:5 window with no custom actions.
        enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(Rational.parseRational("3/5"))
                .setActions(actions)
                .build());
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Only one container is visible at a time; which one follows the PiP mode.
        if (isInPictureInPictureMode) {
            fullscreenContainer.setVisibility(View.GONE);
            pipContainer.setVisibility(View.VISIBLE);
        } else {
            pipContainer.setVisibility(View.GONE);
            fullscreenContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app during a call moves it into PiP on API 26 and up.
        if (callManager.isInCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPip();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speaker_btn:
                // The flag is kept here and pushed to CallManager; it is never read back.
                speakerOn = !speakerOn;
                setButtonState(speakerButton, speakerOn);
                callManager.setSpeaker(speakerOn);
                break;
            case R.id.mute_btn:
                muted = !muted;
                setButtonState(muteButton, muted);
                callManager.setMuted(muted);
                break;
        }
    }
}
