/*
 * Shows the current account's playlists as a list that loads 100 at a time and opens a playlist
 * when a row is tapped. onLoad requests a page at the current offset; the callback advances offset
 * and stops paging after a short page, then posts the merge into the shared playlists and profiles
 * lists. A refresh only resets offset and canLoadMore; the old rows stay until the first new page
 * arrives and clears both lists. The adapter and the scroll listener read those same lists, and
 * the scroll listener calls onLoad again when the last row comes into view.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.audio.api.AudioGetPlaylists;
import ru.quavorio.sovalite.audio.api.objects.Playlist;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;

public class PlaylistsFragment extends RecyclerLoaderFragment {
    /**
     * Index of the next page to request; it grows by 100 after each successful page.
     */
    private int offset;
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Owner profiles returned alongside the playlists, used to name the owner in each row's
     * subtitle.
     */
    private List<UserProfile> profiles = new ArrayList<>();
    private boolean canLoadMore = true;

    @Override
    protected void onReload() {
        // The lists are not cleared here; the next onSuccess sees offset 0 and clears them just
        // before adding the fresh page.
        canLoadMore = true;
        offset = 0;
    }

    @Override
    protected @NonNull RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<PlaylistItemHolder> adapter = new RecyclerView.Adapter<PlaylistItemHolder>() {
            @Override
            public @NonNull PlaylistItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new PlaylistItemHolder(parent);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onBindViewHolder(@NonNull PlaylistItemHolder holder, int position) {
                Playlist playlist = playlists.get(position);
                // A nonzero origOwnerId means the playlist came from someone else; with
                // origOwnerId 0 and ownerId 42, the row is treated as owned by 42.
                int origOwnerId = playlist.origOwnerId != 0 ? playlist.origOwnerId : playlist.ownerId;
                if (origOwnerId == AccountsManager.getCurrentId())
                    holder.subtitle.setText(R.string.my_playlist);
                else {
                    // Searched in the loaded profiles; when no profile matches, the subtitle falls
                    // back to the playlist's main artist.
                    UserProfile profile = getProfile(origOwnerId);
                    if (profile != null)
                        holder.subtitle.setText(profile.toOwner().name);
                    else
                        holder.subtitle.setText(playlist.mainArtist);
                }
                holder.title.setText(playlist.title);
                // A year of 0 gives an empty text, so a recycled row does not keep the previous
                // playlist's year.
                holder.year.setText(playlist.year != 0 ? String.valueOf(playlist.year) : "");
                // Clearing the controller keeps a recycled row from showing the previous
                // playlist's cover.
                if(playlist.cover != null)
                    holder.cover.setImageURI(AudioCacheServer.wrapCoverUrl(playlist.cover));
                else
                    holder.cover.setController(null);
            }

            // Linear search that returns the first profile with this id, or null when none
            // matches.
            private UserProfile getProfile(int userId) {
                for(UserProfile profile : profiles) {
                    if(profile.userId == userId)
                        return profile;
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }

            @Override
            public long getItemId(int position) {
                return playlists.get(position).id;
            }
        };
        // Row ids are the playlist ids, so a duplicate playlist id in the list would give two rows
        // the same id.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast requires the recycler to use a LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) recycler.getLayoutManager();
                // With 100 rows loaded, once position 99 is visible and no request is running, the
                // next page is asked for.
                if(!isLoading() && manager.findLastVisibleItemPosition() >= playlists.size()-1 && canLoadMore)
                    onLoad();
            }
        });
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        // Pages of 100 playlists are requested for the signed-in account, starting at offset.
        new AudioGetPlaylists(AccountsManager.getCurrentId(), offset, 100).exec(new ApiCallback<AudioGetPlaylists.Result>() {
            @Override
            public void onSuccess(AudioGetPlaylists.Result result) {
                // Captured before offset grows below: the posted block runs later, and by then
                // offset is already 100, so reading it there would never clear the lists.
                final boolean firstPage = offset == 0;
                // The list changes and onLoaded go through getHandler(), so the adapter's lists
                // change on that handler's thread.
                getHandler().post(() -> {
                    if(firstPage) {
                        profiles.clear();
                        playlists.clear();
                    }
                    playlists.addAll(result.playlists);
                    profiles.addAll(result.profiles);
                    onLoaded();
                });
                offset += 100;
                // A page shorter than requested means the end was reached
                if(result.playlists.size() < 100)
                    canLoadMore = false;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // Only onError is posted; offset and canLoadMore stay unchanged, so the same page
                // is requested again on the next load.
                getHandler().post(PlaylistsFragment.this::onError);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.my_playlists;
    }

    private class PlaylistItemHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.playlist_entry_title);
        TextView subtitle = itemView.findViewById(R.id.playlist_entry_subtitle);
        TextView year = itemView.findViewById(R.id.playlist_entry_year);
        SimpleDraweeView cover = itemView.findViewById(R.id.playlist_cover);

        PlaylistItemHolder(@NonNull ViewGroup parent) {
            // The row layout is inflated before the fields above are set, since field initializers
            // run after super returns.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_entry_item, parent, false));
            itemView.setOnClickListener(v -> {
                // The host activity must be a ContainerActivity; the tapped playlist is taken from
                // the live list at the row's current position.
                Playlist playlist = playlists.get(getAdapterPosition());
                ((ContainerActivity)getActivity()).navigate(PlaylistFragment.create(playlist));
            });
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
