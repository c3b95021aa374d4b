/*
 * Wraps a MusicTrack as a message attachment whose title and subtitle are the track's title and
 * artist. A click plays the track alone, or shows a toast when the track has no URL and
 * FMUtils.couldBypass declines it. Parcelling, JSON output and the message reference all come from
 * the wrapped track.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;

public class AudioAttachment extends SimpleAttachment {
	private MusicTrack track;

	protected AudioAttachment() {}

	public AudioAttachment(MusicTrack track) {
		this.track = track;
	}

	public AudioAttachment(JSONObject in) {
		track = new MusicTrack(in);
	}

	public MusicTrack getTrack() {
		return track;
	}

	@Override
	public JSONObject serializeToJson() throws JSONException {
		return track.serializeToJson();
	}

	protected AudioAttachment(Parcel in) {
		// Only the track is parcelled, in the single slot that writeToParcel fills.
		track = in.readParcelable(MusicTrack.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(track, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int getIcon() {
		return R.drawable.play;
	}

	@Override
	public CharSequence getTitle() {
		return track.title;
	}

	@Override
	public CharSequence getSubTitle() {
		return track.artist;
	}

	@Override
	public void onClick(View v) {
		// An empty URL is playable only when couldBypass accepts the track; otherwise the current
		// queue is left unchanged.
		if (track.url.isEmpty() && !FMUtils.couldBypass(track))
			Toast.makeText(v.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
		else
			PlayerController.setCurrentTracks(Collections.singletonList(track), 0, true);
	}

	@Override
	public String imSerialize() {
		// A non-null key is appended even when empty, so owner 2, id 7 and key "" give
		// "audio2_7_".
		return "audio" + track.ownerId + "_" + track.id + (track.accessKey != null ? "_" + track.accessKey : "");
	}

	@Override
	public String getJsonType() {
		return "audio";
	}

	public static final Creator<AudioAttachment> CREATOR = new Creator<AudioAttachment>() {
		@Override
		public AudioAttachment createFromParcel(Parcel in) {
			return new AudioAttachment(in);
		}

		@Override
		public AudioAttachment[] newArray(int size) {
			return new AudioAttachment[size];
		}
	};
}
