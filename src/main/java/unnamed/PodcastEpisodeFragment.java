/*
 * Shows one podcast episode. newInstance stores the owner and episode ids in the arguments,
 * onCreate reads them back, and loadData asks AudioLookupRequest for the episode. On success the
 * callback stores the result in audio and calls postShowContent; on failure it prints the stack
 * trace and shows the error state. A one-item adapter then fills the detail card, whose artist
 * link opens the owner's profile and whose action button plays the episode alone.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PodcastEpisodeFragment extends RecyclerListFragment {
    private int owner;
    private int episode;
    /**
     * Stays null until the lookup succeeds; onBindViewHolder checks for this before it touches any
     * field.
     */
    private PodcastEpisode audio;

    public static PodcastEpisodeFragment newInstance(int owner, int episode) {
        Bundle args = new Bundle();
        args.putInt("owner", owner);
        args.putInt("episode", episode);
        PodcastEpisodeFragment fragment = new PodcastEpisodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, owner and episode keep their default of 0, and that is what the
        // lookup sends.
        if (args != null) {
            owner = args.getInt("owner");
            episode = args.getInt("episode");
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new DetailHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // getItemCount always returns 1, so position is only ever 0. While audio is null
                // the card keeps the layout's defaults.
                if (position == 0 && audio != null) {
                    DetailHolder detailHolder = (DetailHolder) holder;
                    detailHolder.titleView.setText(audio.title);
                    detailHolder.artistView.setText(audio.artist);
                    detailHolder.artistView.setOnClickListener(this::openProfile);
                    // durationView shows the publish date as a relative time, and the episode
                    // length goes into genreView below.
                    detailHolder.durationView.setText(TimeFormatUtils.formatRelativeTime(holder.itemView.getContext(), audio.date));
                    // Uses the URL of the widest cover variant that audio.cover holds.
                    detailHolder.coverView.setImageURI(audio.cover.getWidest().url);
                    detailHolder.infoView.setText(audio.description);
                    detailHolder.badgeView.setText(R.string.podcast);
                    detailHolder.genreView.setText(TextUtils2.formatDuration(audio.duration));
                    detailHolder.actionView.setOnClickListener(this::playAudio);
                }
            }

            private void openProfile(View v) {
                // The profile comes from the fragment's owner argument, not from a field of the
                // loaded episode.
                openFragment(ProfileFragment.newInstance(owner));
            }

            private void playAudio(View v) {
                // The queue holds only this episode, starting at index 0.
                PlayerController.play(Collections.singletonList(audio), 0, true);
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
    }

    @Override
    protected void loadData() {
        new AudioLookupRequest(owner, episode).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                handleAudio((PodcastEpisode) result);
            }

            public void handleAudio(PodcastEpisode episodeAudio) {
                audio = episodeAudio;
                // The card is shown only after audio has been set, so the bind sees the loaded
                // episode.
                postShowContent();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                showError();
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.music_podcast_episodes;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return false;
    }

    private class DetailHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        SimpleDraweeView coverView;
        TextView infoView;
        TextView badgeView;
        TextView genreView;
        ImageView iconView;
        View actionView;

        DetailHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_episode_info, parent, false));
            titleView = itemView.findViewById(R.id.audio_title);
            artistView = itemView.findViewById(R.id.audio_artist);
            durationView = itemView.findViewById(R.id.audio_duration);
            coverView = itemView.findViewById(R.id.audio_thumb);
            infoView = itemView.findViewById(R.id.audio_info);
            badgeView = itemView.findViewById(R.id.audio_badge);
            genreView = itemView.findViewById(R.id.audio_genre);
            iconView = itemView.findViewById(R.id.audio_icon);
            actionView = itemView.findViewById(R.id.audio_action);
            // The icon never changes between binds, so it is set once here rather than in
            // onBindViewHolder.
            iconView.setImageResource(R.drawable.channel_24);
        }
    }
}
