/*
 * Voice message attachment: parses the clip's links, duration and waveform, draws a player row,
 * and manages an on-demand speech transcript. Playback goes through the static VoicePlayer, which
 * this class compares against itself to toggle play and pause or seek. A transcript is requested
 * through WitSpeechUtils and cached in VoiceDecodeStore under getStableId. Results come back
 * through one static listener that posts to the main thread and calls showTranscript on the
 * message. showTranscript writes only if the TextView last bound to that message still carries its
 * transcriptTag.
 */
package unnamed;

import android.graphics.Color;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.audio.VoicePlayer;
import ru.quavorio.sovalite.utils.general.WitSpeechUtils;
import ru.quavorio.sovalite.view.WaveFormView;

public class AudioMessage extends Attachment implements AttachmentRenderer {
    public static final Creator<AudioMessage> CREATOR = new Creator<AudioMessage>() {
        @Override
        public AudioMessage createFromParcel(Parcel parcel) {
            return new AudioMessage(parcel);
        }

        @Override
        public AudioMessage[] newArray(int i) {
            return new AudioMessage[i];
        }
    };
    /**
     * id and ownerId form the stable id for the transcript cache and, with accessKey, the
     * attachment key.
     */
    public int id, ownerId, duration;
    public String accessKey, linkMp3, linkOgg;
    /**
     * One signed byte per waveform sample, handed unchanged to WaveFormView.
     */
    public byte[] waveform;
    /** Set once a transcript has been requested for this message. Not parcelled. */
    public boolean transcriptRequested;
    /** Per-instance tags for the waveform and transcript views. */
    public final Object waveTag = new Object();
    public final Object transcriptTag = new Object();
    /** The transcript view this message was last bound to; it is still this message's while it holds transcriptTag. */
    private WeakReference<TextView> transcriptView = new WeakReference<>(null);

    static {
        // A stored transcript (or a failure, after which the user can ask again) reaches the row on the main thread.
        WitSpeechUtils.listeners.add(new WitSpeechUtils.DecodedListener() {
            // Nothing is shown on queueing; requestTranscript already set the in-progress label.
            @Override
            public void onQueuedDecode(AudioMessage audio) {
            }

            @Override
            public void onDecoded(AudioMessage audio, String text) {
                UiHelper.postToMainThread(() -> audio.showTranscript(text));
            }

            @Override
            public void onDecodeError(AudioMessage audio, Exception e) {
                // Clearing the flag lets a later tap queue the message again, and
                // showTranscript(null) puts the prompt back.
                UiHelper.postToMainThread(() -> {
                    audio.transcriptRequested = false;
                    audio.showTranscript(null);
                });
            }
        });
    }

    public AudioMessage() {}
    /**
     * Every scalar field uses an opt* getter, so missing keys give 0 or "".
     */
    public AudioMessage(String type, JSONObject json) {
        super(type, json);
        duration = json.optInt("duration");
        linkMp3 = json.optString("link_mp3");
        linkOgg = json.optString("link_ogg");
        accessKey = json.optString("access_key");
        JSONArray waveform = json.optJSONArray("waveform");
        this.waveform = new byte[waveform.length()];
        for (int i = 0; i < waveform.length(); i++) {
            try {
                // Each sample is narrowed to a byte, so 200 becomes -56 and 300 becomes 44.
                this.waveform[i] = (byte) waveform.getInt(i);
            } catch (JSONException e) {
                // A non-integer entry leaves that sample at 0, and the loop carries on with the
                // rest.
                Logger.log("[AudioMessage]", "Unexpected format of waveform");
            }
        }
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        accessKey = json.optString("access_key");
    }

    /**
     * Reads in writeToParcel's order. transcriptRequested is not parcelled, so it starts false and
     * a tap may request again.
     */
    protected AudioMessage(Parcel parcel) {
        super(parcel);
        id = parcel.readInt();
        ownerId = parcel.readInt();
        duration = parcel.readInt();
        linkMp3 = parcel.readString();
        linkOgg = parcel.readString();
        waveform = parcel.createByteArray();
        accessKey = parcel.readString();
    }

    /**
     * Example: ownerId 5 and id 7 give "5_7". bindView and requestTranscript both use it to check
     * VoiceDecodeStore, so they agree on whether a transcript exists.
     */
    public String getStableId() {
        return ownerId + "_" + id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(id);
        parcel.writeInt(ownerId);
        parcel.writeInt(duration);
        parcel.writeString(linkMp3);
        parcel.writeString(linkOgg);
        parcel.writeByteArray(waveform);
        parcel.writeString(accessKey);
    }

    @Override
    public View createView(ViewGroup lastLayout, boolean isOutgoing, boolean isPost) {
        View result = LayoutInflater.from(lastLayout.getContext()).inflate(R.layout.audio_message, lastLayout, false);
        WaveFormView waveFormView = result.findViewById(R.id.waveform_view);
        int background = SVApp.resolveColor(R.attr.background);
        int selected = SVApp.resolveColor(R.attr.selectedBackground);
        // The resolved color attribute depends on the message direction. The duration text and the
        // waveform share that color.
        int waveColor = SVApp.resolveColor(isOutgoing ? 2130968980 : 2130968979);
        // Same color at partial alpha for the second waveform color.
        int waveOverlay = Color.argb(160, Color.red(waveColor), Color.green(waveColor), Color.blue(waveColor));
        waveFormView.setColors(waveColor, waveOverlay);
        ((TextView) result.findViewById(R.id.duration)).setTextColor(waveColor);
        ImageView imageView = result.findViewById(R.id.icon_play);
        imageView.setSelected(isOutgoing);
        imageView.setColorFilter(SVApp.resolveColor(R.attr.bubbleBackground));
        ImageView playView = result.findViewById(R.id.play_view);
        playView.setSelected(isOutgoing);
        playView.setColorFilter(isOutgoing ? background : selected);
        TextView transcript = result.findViewById(R.id.transcript);
        transcript.setSelected(isOutgoing);
        transcript.setTextColor(isOutgoing ? selected : background);
        return result;
    }

    @Override
    public void bindView(AttachmentHolder tracker, boolean isMultipleItems, View view) {
        // Expects a view from createView, since it looks up the waveform, duration, play and
        // transcript ids there. Each bind resets every view-level value, so a recycled row shows
        // only this message's data.
        WaveFormView waveForm = view.findViewById(R.id.waveform_view);
        waveForm.setWaveform(waveform);
        // Marks the waveform as this message's, in the same way transcriptTag marks the transcript
        // view.
        waveForm.setTag(waveTag);
        ((TextView) view.findViewById(R.id.duration)).setText(TextUtils2.formatDuration(duration));
        view.setOnClickListener(this::onClick);
        waveForm.setSeekBarDelegate(this::onSeek);
        TextView transcript = view.findViewById(R.id.transcript);
        transcript.setTag(transcriptTag);
        // Held weakly so this attachment does not keep a recycled or discarded row alive. If the
        // view is collected, showTranscript finds null and skips it.
        transcriptView = new WeakReference<>(transcript);
        String cached = VoiceDecodeStore.load(getStableId());
        transcript.setOnClickListener(v -> requestTranscript(transcript, view, v));
        // Cached transcript, in-progress label, or the prompt to request one.
        if (cached != null) {
            transcript.setText(view.getResources().getString(R.string.transcript_label, cached));
        } else {
            // With no cached text, the label shows progress while a request is pending, or the
            // call-to-action otherwise.
            transcript.setText(transcriptRequested
                ? view.getResources().getString(R.string.transcript_label,
                    view.getResources().getString(R.string.transcript_progress))
                : view.getResources().getString(R.string.transcript_label_call_to_action));
        }
    }

    /**
     * Seeking moves playback only when this message is the one VoicePlayer holds; on any other
     * message it is ignored.
     */
    private void onSeek(float seekBarProgress) {
        if (VoicePlayer.getCurrentTrack() != null && VoicePlayer.getCurrentTrack().equals(this))
            VoicePlayer.seek(seekBarProgress);
    }

    /**
     * Skips a new queue entry while a request is pending or a transcript is already cached, so
     * repeated taps add no duplicates.
     */
    private void requestTranscript(TextView transcript, View messageView, View v) {
        if (transcriptRequested) return;
        if (VoiceDecodeStore.load(getStableId()) != null) return;
        WitSpeechUtils.addToQueue(this);
        // Set right after queueing, so a rebind during decoding shows the progress label rather
        // than the prompt.
        transcriptRequested = true;
        transcript.setText(messageView.getResources().getString(
            R.string.transcript_label,
            messageView.getResources().getString(R.string.transcript_progress)));
    }

    /** Shows this transcript, or the prompt to request one, in the view bound to this message, if one still is. */
    private void showTranscript(String text) {
        // If the row was recycled for another message, bindView gave it that message's tag, so the
        // identity check fails and the stale text is dropped.
        TextView transcript = transcriptView.get();
        if (transcript == null || transcript.getTag() != transcriptTag) return;
        transcript.setText(text != null ? transcript.getResources().getString(R.string.transcript_label, text)
            : transcript.getResources().getString(R.string.transcript_label_call_to_action));
    }

    /**
     * Taps on the current track toggle between pause and resume, and a tap on any other message
     * starts it.
     */
    protected void onClick(View view) {
        if (VoicePlayer.getCurrentTrack() != null && VoicePlayer.getCurrentTrack().equals(this)) {
            // While the clip is preparing, taps do nothing, so a second tap cannot pause or resume
            // a player that has not started.
            if (VoicePlayer.getState().equals(VoicePlayer.PlaybackState.PREPARING)) return;
            if (VoicePlayer.getState().equals(VoicePlayer.PlaybackState.PLAYING)) {
                VoicePlayer.pause();
            } else {
                VoicePlayer.resume();
            }
        } else {
            VoicePlayer.play(this);
        }
    }

    /**
     * The pause icon shows only in PLAYING; every other state shows play. STOP also clears the
     * waveform progress.
     */
    public void updateState(View view, VoicePlayer.PlaybackState state) {
        ((ImageView) view.findViewById(R.id.play_view)).setImageResource(state.equals(VoicePlayer.PlaybackState.PLAYING) ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow_white_24dp);
        if (state.equals(VoicePlayer.PlaybackState.STOP)) {
            ((WaveFormView) view.findViewById(R.id.waveform_view)).setProgress(null);
        }
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.voice_message);
    }

    @Override
    public String getKey() {
        // TextUtils.isEmpty treats null and "" alike, so either adds no suffix.
        return "audio_message" + ownerId + "_" + id + (!android.text.TextUtils.isEmpty(accessKey) ? "_" + accessKey : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
