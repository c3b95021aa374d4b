/*
 * Shows popular tracks as a list loaded in pages of 100, either all of them or, with removeLocal
 * 1, the request made with that flag. Each successful page is written to MusicCache, and the
 * callback advances offset and stops paging after a short page, then posts the append to tracks
 * and onLoaded. When a request fails while offline, the cached tracks are shown instead and paging
 * stops. Tapping a row toggles, starts or refuses playback through PlayerController, and the more
 * button opens a MusicCardSheet.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.AudioGetPopular;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.cache.MusicCache;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.im.LongPoll;

public class PopularAudiosSubFragment extends RecyclerLoaderFragment {
    /**
     * Argument key shared with PopularAudiosFragment, which writes it and reads it back when
     * taking over restored children.
     */
    static String EXTRA_REMOVE_LOCAL = "removeLocal";
    private List<MusicTrack> tracks = new ArrayList<>();
    private int offset = 0;
    private boolean canLoadMore = true;
    private int removeLocal = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments default to 0.
        removeLocal = getArguments().getInt(EXTRA_REMOVE_LOCAL, 0);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
                // Same trigger as the playlists list: once the last loaded row is visible and no
                // request is running, the next page loads.
                if (!isLoading() && ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition() >= tracks.size()-1 && canLoadMore)
                    onLoad();
            }
        });
        toolbarStroke.setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.music);
    }

    @Override
    protected @NonNull RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new MusicItemHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
                MusicItemHolder holder = (MusicItemHolder)h;
                MusicTrack track = tracks.get(position);
                holder.title.setText(track.title);
                holder.artist.setText(track.artist);
                // Clearing the controller keeps a recycled row from showing the previous track's
                // cover.
                if(track.cover != null)
                    holder.img.setImageURI(track.cover);
                else
                    holder.img.setController(null);
                // The download marker follows each track's cached flag on every bind.
                holder.cached.setVisibility(track.cached ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }

            @Override
            public long getItemId(int position) {
                return tracks.get(position).id;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected void onReload() {
        offset = 0;
        // Unlike the playlists list, the rows are cleared at once when a refresh starts.
        tracks.clear();
        canLoadMore = true;
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        new AudioGetPopular(offset, 100, removeLocal).exec(new ApiCallback<List<MusicTrack>>() {
            @Override
            public void onSuccess(List<MusicTrack> tracks) {
                // Each page is written to the cache before it is shown, which fills what the
                // offline fallback later reads.
                MusicCache.insertOrUpdate(tracks);
                offset += 100;
                if(tracks.size() < 100)
                    canLoadMore = false;
                getHandler().post(() -> {
                    // The callback parameter hides the field of the same name, so the field is
                    // reached through the outer instance.
                    PopularAudiosSubFragment.this.tracks.addAll(tracks);
                    PopularAudiosSubFragment.this.onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Offline: fall back to the locally cached tracks
                if(!LongPoll.isOnline()) {
                    // Here tracks is the field; the cached tracks are added to it and canLoadMore
                    // turns off so scrolling does not ask for more pages.
                    tracks.addAll(MusicCache.getCachedTracks());
                    canLoadMore = false;
                    getHandler().post(PopularAudiosSubFragment.this::onLoaded);
                } else
                    getHandler().post(PopularAudiosSubFragment.this::onError);
            }
        });
    }

    @Override
    protected int getToolbarHeight() {
        // Returns 0 so this fragment adds no toolbar height of its own; PopularAudiosFragment adds
        // its toolbar height to the status bar inset it passes down.
        return 0;
    }

    public class MusicItemHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.track_name);
        TextView artist = itemView.findViewById(R.id.track_artist);
        SimpleDraweeView img = itemView.findViewById(R.id.audio_image);
        ImageView cached = itemView.findViewById(R.id.iv_audio_card_download);

        MusicItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card, parent, false));
            itemView.setOnClickListener(v -> {
                MusicTrack song = getTrack(getAdapterPosition());
                // Tapping the current track pauses it when it is PLAYING and sets PLAYING for any
                // other state; another track with an empty url that FMUtils cannot bypass only
                // shows a toast; otherwise the whole list is queued from the tapped position, with
                // the last argument true once paging has stopped.
                if(PlayerController.isCurrent(song))
                    PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                else if(song.url.isEmpty() && !FMUtils.couldBypass(song))
                    Toast.makeText(v.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                else
                    PlayerController.setCurrentTracks(getTracks(), getAdapterPosition(), !canLoadMore);
            });
            itemView.findViewById(R.id.iv_audio_more).setOnClickListener(v -> {
                // Opens the card sheet for the track at the row's current position.
                MusicCardSheet.create(getTrack(getAdapterPosition())).show(getFragmentManager());
            });
            // Hidden until the first bind sets it from the track.
            cached.setVisibility(View.GONE);
        }

        protected List<MusicTrack> getTracks() {
            // Returns the fragment's own list, so PlayerController receives the same list object
            // the adapter shows.
            return tracks;
        }

        protected MusicTrack getTrack(int position) {
            return tracks.get(position);
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }
}
