/*
 * Shows the voice-recording panel and turns finger gestures into recorder commands. Touch events
 * come in from outside through handleTouch: holding records, sliding left far enough cancels, and
 * sliding up locks the recording. startRecording drives a one-second timer for the elapsed-time
 * label, stopRecording ends that timer and returns the duration, and setLevel scales the mic icon.
 * Every stop or send request goes through notifyRecorder to the recorder and listener given by
 * setRecorder. The pressed, locked and cancelled flags carry state between touch events and button
 * clicks.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.TimerTask;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.audio.VoiceRecorder;

import unnamed.ChatInputPanel;
import unnamed.Logger;
import unnamed.TextUtils2;

public class RecordingView extends FrameLayout {
    /**
     * Set together with recordingSource by setRecorder; until both are set, notifyRecorder sends
     * nothing.
     */
    private VoiceRecorder recorder;
    private VoiceRecorder.VoiceRecordedListener recordingSource;
    private ImageView micIcon;
    private Timer timer;
    private TextView timerText;
    /**
     * Wall-clock start in ms; stopRecording resets it to -1.
     */
    private long startTime;
    /**
     * True while a finger that began a gesture is down; handleTouch returns it for events it does
     * not otherwise handle.
     */
    private boolean pressed = false;
    /**
     * Set by the upward slide in handleTouch and cleared only by unlock.
     */
    private boolean locked = false;
    /**
     * Once a cancel sets it, handleTouch ignores the rest of the gesture until UP or CANCEL clears
     * it.
     */
    private boolean cancelled = false;
    private float downX;
    private float downY;
    private ViewSwitcher switcher;
    private FloatingActionButton sendButton;
    /**
     * Makes onMeasure center the switcher on the first pass only.
     */
    private boolean laidOut = false;
    /**
     * A field initializer runs after the superclass constructor, so getContext() already returns
     * the context here.
     */
    private Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    private ChatInputPanel callback;

    public RecordingView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.recording_panel, this, true);
        switcher = findViewById(R.id.view_switcher);
        switcher.setInAnimation(getContext(), R.anim.fade_in);
        switcher.setOutAnimation(getContext(), R.anim.fade_out);
        micIcon = findViewById(R.id.mic_icon);
        int themeColor = SVApp.resolveColor(R.attr.themeColor);
        // Lowers the theme color's alpha by 150 with a floor of 50: an opaque 255 gives 105, while
        // 180 would give 30 and is raised to 50.
        micIcon.setImageTintList(ColorStateList.valueOf(Color.argb(Math.max(Color.alpha(themeColor) - 150, 50), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))));
        micIcon.setScaleX(0.0f);
        micIcon.setScaleY(0.0f);
        timerText = findViewById(R.id.recording_timer);
        timerText.setText(TextUtils2.formatDuration(0));
        findViewById(R.id.stop_button).setOnClickListener(this::onStopClicked);
        sendButton = findViewById(R.id.send_button);
    }

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.recording_panel, this, true);
        switcher = findViewById(R.id.view_switcher);
        switcher.setInAnimation(getContext(), R.anim.fade_in);
        switcher.setOutAnimation(getContext(), R.anim.fade_out);
        micIcon = findViewById(R.id.mic_icon);
        int themeColor = SVApp.resolveColor(R.attr.themeColor);
        micIcon.setImageTintList(ColorStateList.valueOf(Color.argb(Math.max(Color.alpha(themeColor) - 150, 50), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))));
        micIcon.setScaleX(0.0f);
        micIcon.setScaleY(0.0f);
        timerText = findViewById(R.id.recording_timer);
        timerText.setText(TextUtils2.formatDuration(0));
        findViewById(R.id.stop_button).setOnClickListener(this::onStopClicked);
        sendButton = findViewById(R.id.send_button);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.recording_panel, this, true);
        switcher = findViewById(R.id.view_switcher);
        switcher.setInAnimation(getContext(), R.anim.fade_in);
        switcher.setOutAnimation(getContext(), R.anim.fade_out);
        micIcon = findViewById(R.id.mic_icon);
        int themeColor = SVApp.resolveColor(R.attr.themeColor);
        micIcon.setImageTintList(ColorStateList.valueOf(Color.argb(Math.max(Color.alpha(themeColor) - 150, 50), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))));
        micIcon.setScaleX(0.0f);
        micIcon.setScaleY(0.0f);
        timerText = findViewById(R.id.recording_timer);
        timerText.setText(TextUtils2.formatDuration(0));
        findViewById(R.id.stop_button).setOnClickListener(this::onStopClicked);
        sendButton = findViewById(R.id.send_button);
    }

    public void setCallback(ChatInputPanel callback) {
        this.callback = callback;
    }

    public void setRecorder(VoiceRecorder recorder, VoiceRecorder.VoiceRecordedListener recordingSource) {
        this.recorder = recorder;
        this.recordingSource = recordingSource;
    }

    /**
     * Cancels with silent false and marks the gesture cancelled, so handleTouch ignores the
     * remaining events until the finger lifts.
     */
    private void onStopClicked(View view) {
        cancelled = true;
        notifyRecorder(true, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return true; // не выпускаем никуда события, если мы в залоченном режиме
        return super.onTouchEvent(event);
    }

    public void startRecording() {
        vibrator.vibrate(65);
        micIcon.setScaleY(1.0f);
        micIcon.setScaleX(1.0f);
        startTime = System.currentTimeMillis();
        timer = new Timer();
        // The task runs on the Timer's own thread, so view work is posted to the UI thread. It
        // fires at once and then every 1000 ms.
        timer.schedule(new TimerTask() {
            private void updateTimerText() {
                // Elapsed seconds are truncated: 2999 ms shows as 2.
                timerText.setText(TextUtils2.formatDuration((int) ((System.currentTimeMillis() - startTime) / 1000)));
            }

            @Override
            public void run() {
                RecordingView.this.post(this::updateTimerText);
                // раз в секунду уведомляем callback
                if (callback != null) {
                    RecordingView.this.post(callback::onSendPressed);
                }
            }
        }, 0, 1000);
    }

    public long stopRecording(long now) {
        // Returns 0 when no timer is running, for example on a second call.
        if (timer == null) return 0;
        timer.cancel();
        timer = null;
        long ret = now - startTime;
        startTime = -1;
        // Recenters the switcher at full alpha, undoing any slide-to-cancel offset.
        int x = getMeasuredWidth() / 2 - switcher.getMeasuredWidth() / 2;
        switcher.setX(x);
        switcher.setAlpha(1.0f);
        return ret;
    }

    public void setLevel(float level) {
        // ограничиваем уровень диапазоном 0..1
        level = Math.max(0.0f, Math.min(level, 1.0f));
        // Gives a scale range of 0..4: a level of 0.5 draws the icon at twice its natural size.
        level *= 4.0f;
        micIcon.animate().scaleX(level).scaleY(level).setDuration(10).start();
    }

    public void unlock() {
        if (locked) {
            // A ViewSwitcher toggles between its two children, so this goes back to the view shown
            // before the lock.
            switcher.showNext();
            locked = false;
            cancelled = false;
            sendButton.setImageResource(R.drawable.ic_send_24dp);
            sendButton.setOnClickListener(null);
        }
    }

    public boolean handleTouch(MotionEvent event) {
        // A null event only reports whether a finger is down.
        if (event == null) return pressed;
        if (cancelled) {
            // после отмены новая запись начинается только с нового касания DOWN
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelled = false;
                    pressed = false;
                    break;
            }
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Refuses the gesture when a recorder is set but not recording; with no recorder
                // set, the gesture is accepted.
                if (recorder != null && !recorder.isRecording()) return false;
                downX = event.getX();
                downY = event.getY();
                pressed = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (locked) return true; // после лока движения пальца не нужны
                // A positive moveX means the finger went left; a positive moveY means it went up.
                float moveX = downX - event.getX();
                float moveY = downY - event.getY();
                // The cancel distance is a sixth of the width. At 720 px that is 120 px, and a 60
                // px slide leaves the switcher at alpha 0.5.
                int toCancel = getMeasuredWidth() / 6;
                float fX = getMeasuredWidth() / 2 - switcher.getMeasuredWidth() / 2;
                // Only leftward movement shifts the switcher; a rightward move keeps it at the
                // centered position.
                switcher.setX(fX - Math.max(0.0f, moveX));
                switcher.setAlpha(1.0f - moveX / ((float) toCancel));
                Logger.log("sova-recording-view", "Move X: " + moveX);
                if (moveX >= toCancel) {
                    Logger.log("sova-recording-view", "Canceled!");
                    cancelled = true;
                    // pressed is passed as silent, so a cancel made while the finger is still down
                    // is silent.
                    notifyRecorder(true, pressed);
                    if (callback != null) callback.recordingActive = true;
                }
                // Locks once the finger has moved at least 48 dp up with no more than 42 dp of
                // leftward travel.
                if (moveX <= SVApp.dpToPx(42) && moveY >= SVApp.dpToPx(48)) {
                    vibrator.vibrate(50);
                    locked = true;
                    switcher.setX(fX);
                    switcher.setAlpha(1.0f);
                    switcher.showNext();
                    sendButton.setImageResource(R.drawable.ic_close_24dp);
                    // While locked, the send button shows a close icon, and tapping it sends
                    // through onSendClicked.
                    sendButton.setOnClickListener(this::onSendClicked);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                pressed = false;
                if (!locked && !cancelled) {
                    // Lifting within 1000 ms of the start counts as a cancel. A 700 ms hold is
                    // discarded; a 1500 ms hold is sent with silent false.
                    cancelled = System.currentTimeMillis() - startTime <= 1000;
                    notifyRecorder(cancelled, pressed);
                }
                downX = 0;
                downY = 0;
                cancelled = false;
                return true;
            }
        }
        // Other actions, such as extra pointers, only report the pressed state.
        return pressed;
    }

    private void onSendClicked(View view) {
        // Sends rather than cancels; clearing the listener keeps a second tap from sending again.
        notifyRecorder(false, false);
        sendButton.setOnClickListener(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first, because the centering below uses the switcher's measured width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!laidOut) {
            // Example: a 720 px view with a 300 px switcher gives x = 210.
            int x = getMeasuredWidth() / 2 - switcher.getMeasuredWidth() / 2;
            switcher.setX(x);
            switcher.setAlpha(1.0f);
            laidOut = true;
        }
    }

    private void notifyRecorder(boolean cancel, boolean silent) {
        if (cancel) {
            // Only cancels vibrate; sends do not.
            vibrator.vibrate(50);
        }
        // If either the recorder or the listener is missing, the request ends after the vibration.
        if (recorder != null && recordingSource != null) {
            recorder.stopRecording(recordingSource, cancel, silent);
        }
    }
}
