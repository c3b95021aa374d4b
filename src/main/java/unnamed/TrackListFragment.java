/*
 * Shows a flat, paged list of tracks for the owner id passed in the fragment arguments. There are
 * no header rows, so adapter positions equal list indices. loadData fetches pages of 100 through
 * TracksRequest, caches them with MusicCache and appends them on the main thread. The scroll
 * listener asks for the next page when the last track comes into view, until a short page clears
 * hasMore. When a request fails without network, cached tracks not already shown are appended
 * instead and paging stops.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class TrackListFragment extends RecyclerListFragment {
    /**
     * Bundle key for the owner id read in onCreate.
     */
    static String ARG_OWNER_KEY = "removeLocal";

    /**
     * An instance list, unlike the static list in PlaylistFeedFragment, so each instance pages on
     * its own.
     */
    private List<Audio> tracks = new ArrayList<>();
    private int offset = 0;
    private boolean hasMore = true;
    /**
     * Stays 0 when the argument is missing; passed to TracksRequest as the owner.
     */
    private int ownerId = 0;

    @Override
    public CharSequence getTitle() {
        return getTitleText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be created with
        // arguments.
        ownerId = getArguments().getInt(ARG_OWNER_KEY, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) TrackListFragment.this.recyclerView.getLayoutManager();
                assert layoutManager != null;
                // Requests the next page when no load is running, more pages remain and the last
                // track row is visible.
                if (isLoading() || layoutManager.findLastVisibleItemPosition() < tracks.size() - 1 || !hasMore)
                    return;
                loadData();
            }
        });
        contentView.setVisibility(View.GONE);
    }

    public String getTitleText() {
        return getResources().getString(R.string.my_music);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter tadapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new TrackHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
                TrackHolder trackHolder = (TrackHolder) holder;
                Audio audio = tracks.get(i);
                trackHolder.titleView.setText(audio.title);
                trackHolder.artistView.setText(audio.artist);
                if (audio.thumbUrl != null) {
                    trackHolder.coverView.setImageURI(audio.thumbUrl);
                } else {
                    // Clears the image left on a recycled row when this track has no thumbnail.
                    trackHolder.coverView.setController(null);
                }
                trackHolder.explicitBadge.setVisibility(audio.extraFlag ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }

            @Override
            public long getItemId(int position) {
                // Each row's id is its track's audioId, to match setHasStableIds(true) below.
                return tracks.get(position).audioId;
            }
        };
        tadapter.setHasStableIds(true);
        return tadapter;
    }

    @Override
    protected void onBeforeReload() {
        // Resets paging and drops the loaded tracks so a reload starts over from offset 0.
        offset = 0;
        tracks.clear();
        hasMore = true;
    }

    @Override
    protected void loadData() {
        setLoading(true);
        // Requests up to 100 tracks from offset for ownerId.
        new TracksRequest(offset, 100, ownerId).exec(new ApiCallback<List<Audio>>() {
            @Override
            public void onSuccess(List<Audio> audios) {
                handleTracks(audios);
            }

            void handleTracks(List<Audio> tracksResp) {
                MusicCache.saveTracks(tracksResp);
                // offset and hasMore change here on the callback thread, before the tracks are
                // appended on the main thread. A reply of 42 tracks, for example, ends paging.
                offset += 100;
                if (tracksResp.size() < 100) {
                    hasMore = false;
                }

                getMainHandler().post(() -> {
                    tracks.addAll(tracksResp);
                    showContent();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Offline: fall back to the cached tracks.
                if (!LongPollManager.isNetworkAvailable()) {
                    List<Audio> cachedTracks = MusicCache.getCachedTracks();
                    // The cached tracks not shown yet are appended in one go, on the main thread,
                    // so hasMore is cleared and the scroll listener requests no more pages.
                    hasMore = false;

                    getMainHandler().post(() -> {
                        // Skips any cached track whose audioId is already listed. With shown ids 5
                        // and 7 and cached ids 7 and 9, only 9 is appended.
                        for (Audio cached : cachedTracks) {
                            boolean shown = false;
                            for (Audio audio : tracks) shown |= audio.audioId == cached.audioId;
                            if (!shown) tracks.add(cached);
                        }
                        showContent();
                    });
                    return;
                }
                // Any failure while the network is available shows the error view instead.
                getMainHandler().post(TrackListFragment.this::showError);
            }
        });
    }

    @Override
    protected int getTopOffset() {
        return 0;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    public class TrackHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        SimpleDraweeView coverView;
        ImageView explicitBadge;

        TrackHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
            titleView = itemView.findViewById(R.id.title);
            artistView = itemView.findViewById(R.id.artist);
            coverView = itemView.findViewById(R.id.cover);
            explicitBadge = itemView.findViewById(R.id.explicit);
            itemView.setOnClickListener(this::onPlayClick);
            itemView.findViewById(R.id.more).setOnClickListener(this::onMoreClick);
            explicitBadge.setVisibility(View.GONE);
            coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
        }

        private void onPlayClick(View v) {
            Audio track = getTrackAt(getAdapterPosition());
            // If the track is being played, pause or resume the track.
            if (PlayerController.isCurrentTrack(track)) {
                PlayerController.broadcastState(
                        PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                                PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                return;
            }

            // An empty url is refused with a toast unless AdLoader.isAdEligible accepts the track.
            if (track.url.isEmpty() && !AdLoader.isAdEligible(track)) {
                Toast.makeText(v.getContext(), R.string.audio_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            // With no header rows, the adapter position is the index into tracks.
            PlayerController.play(getTracks(), getAdapterPosition(), !hasMore);
        }

        private void onMoreClick(View v) {
            int pos = getAdapterPosition();
            // Ignores taps while the row has no adapter position, which would otherwise be an
            // invalid index.
            if (pos == RecyclerView.NO_POSITION) return;
            Audio track = getTrackAt(pos);
            TrackActionSheet sheet = TrackActionSheet.newInstance(v.getContext(), track);
            sheet.show();
        }

        /**
         * Returns the list that is used as the data list for the adapter.
         */
        protected List<Audio> getTracks() {
            return tracks;
        }

        /**
         * Returns the Audio object at the given adapter position.
         */
        protected Audio getTrackAt(int adapterPosition) {
            return tracks.get(adapterPosition);
        }

    }
}
