/*
 * Provides a full-screen attach tab that needs the audio recording permission. Its whole view is
 * one tappable text that drives a single VoiceRecorder held by the tab. A tap while idle starts
 * recording and relabels the text. A tap while recording stops it, and then, on the main handler,
 * adds a voice message attachment unless the stop was cancelled or gave no file, and dismisses the
 * dialog. Detaching the view while recording stops the recorder with a callback that does nothing.
 */
package unnamed;

import android.Manifest;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.audio.VoiceRecorder;

/**
 * Attach tab that records a voice message: one tap starts, the next stops and attaches it.
 */
public class VoiceMsgTab extends PickerTab {
    /**
     * Lives as long as the tab, so every view that createView builds shares it and its recording
     * state.
     */
    private VoiceRecorder recorder = new VoiceRecorder();

    @Override
    public int getTitleRes() {
        return R.string.voice_message;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_mic;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        TextView button = new TextView(container.getContext());
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(SVApp.dpToPx(96));
        button.setText(R.string.start_recording);
        button.setOnClickListener(v -> {
            if (!recorder.isRecording()) {
                recorder.startRecording();
                button.setText(R.string.stop_recording);
                return;
            }
            // Integer division of time by 1000 truncates, so 4999 gives 4. The dialog is dismissed
            // whether or not anything was attached.
            recorder.stopRecording((file, raw, waveform, cancelled, time, silent) -> UiHelper.mainHandler.post(() -> {
                if (!cancelled && file != null)
                    callback.onAttachmentAdded(new VoiceMessageAttachment(file.getAbsolutePath(), waveform, (int) (time / 1000L), true, false));
                dialog.dismissAllowingStateLoss();
            }), false, false);
        });
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (recorder.isRecording()) {
                    recorder.stopRecording((file, raw, waveform, cancelled, time, silent) -> {}, true, false);
                    // Relabels the button so its text again matches a stopped recorder; nothing is
                    // attached and the dialog is left alone.
                    button.setText(R.string.start_recording);
                }
            }
        });
        return button;
    }
}
