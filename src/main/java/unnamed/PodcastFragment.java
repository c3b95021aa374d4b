/*
 * Pages through one owner's podcast episodes, 50 per request, on top of PagedListFragment with
 * AudioItemHolder rows. loadPage sends PodcastEpisodesRequest with the offset and count. On
 * success, a page at offset 0 first clears the earlier state, so a reload replaces the list
 * instead of appending to it. Each row can play the loaded list from itself, open that episode's
 * detail screen, or show a track action sheet.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PodcastFragment extends PagedListFragment<PodcastEpisode, PodcastFragment.AudioItemHolder> {
    /**
     * Read from the arguments in onCreate; the holders read it through the fragment when they open
     * an episode.
     */
    private int owner;

    public static PodcastFragment newInstance(int owner) {
        Bundle args = new Bundle();
        args.putInt("owner", owner);
        PodcastFragment fragment = new PodcastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Class<? extends AudioItemHolder> getHolderClass() {
        return AudioItemHolder.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            owner = args.getInt("owner");
        }
    }

    @Override
    protected void loadPage(int count, int offset) {
        // The request takes the offset before the count, the reverse of loadPage's parameter
        // order.
        new PodcastEpisodesRequest(owner, offset, count).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                onItemsLoaded((ItemList<PodcastEpisode>) result);
            }

            public void onItemsLoaded(ItemList<PodcastEpisode> items) {
                // Only the first page resets the state; any later offset appends to the items
                // already posted.
                if (offset == 0) {
                    clearState();
                }
                postItems(items);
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
        return R.string.music_podcasts;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return false;
    }

    @Override
    protected int getPageSize() {
        return 50;
    }

    public static class AudioItemHolder extends ItemHolder<PodcastEpisode> {
        TextView titleView;
        TextView playButton;
        TextView subtitleView;
        SimpleDraweeView coverView;
        ImageView menuButton;

        public AudioItemHolder(ViewGroup container) {
            super(container, R.layout.audio_podcast);
            titleView = itemView.findViewById(R.id.audio_title);
            playButton = itemView.findViewById(R.id.audio_open);
            subtitleView = itemView.findViewById(R.id.audio_subtitle);
            coverView = itemView.findViewById(R.id.audio_thumb);
            menuButton = itemView.findViewById(R.id.audio_more);
        }

        @Override
        public <F extends PagedListFragment> void bind(F f, PodcastEpisode item) {
            // The cast assumes this holder is only bound by a PodcastFragment, which
            // getHolderClass ties it to.
            PodcastFragment fragment = (PodcastFragment) f;
            coverView.setImageURI(item.thumbUrl);
            titleView.setText(item.title);
            subtitleView.setText(TextUtils2.formatDuration(item.duration));
            playButton.setOnClickListener(v -> openCollection(f, fragment, item, v));
            itemView.setOnClickListener(v -> playTrack(fragment, item, v));
            menuButton.setOnClickListener(v -> showMenu(item, v));
        }

        private static void openCollection(PagedListFragment f, PodcastFragment fragment, PodcastEpisode item, View v) {
            // The episode's audioId becomes the episode id of the detail screen, and the owner
            // comes from this fragment.
            f.openFragment(PodcastEpisodeFragment.newInstance(fragment.owner, item.audioId));
        }

        private static void playTrack(PodcastFragment fragment, PodcastEpisode item, View v) {
            // The queue is a copy of every loaded item, started at the tapped one; tapping the
            // third row, for example, starts at index 2. indexOf returns the first equal item, so
            // of two equal items the earlier one is used.
            PlayerController.play(new ArrayList<>(fragment.getItems()), fragment.getItems().indexOf(item), true);
        }

        private static void showMenu(PodcastEpisode item, View v) {
            // The sheet is built from the button's context and the tapped episode.
            TrackActionSheet.newInstance(v.getContext(), item).show();
        }
    }
}
