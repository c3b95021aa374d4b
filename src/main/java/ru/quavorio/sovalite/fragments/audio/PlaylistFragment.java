/*
 * Shows one playlist as a single list: a header row with cover, title, author, genre or year and
 * description, followed by its tracks. Tracks arrive in pages of 100 from AudioGetPlaylist,
 * requested when scrolling nears the end, or all at once from MusicCache when the playlist is the
 * virtual cached one. onReload resets offset and canLoadMore so the next load replaces the list
 * instead of appending. Adapter position 0 is the header, and position p shows tracks.get(p - 1).
 * Tapping a track or "play all" gives the whole loaded list to PlayerController, or toggles
 * play/pause if that track is already current; shuffle plays either a server-shuffled full list or
 * the cached tracks shuffled locally.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.AudioGet;
import ru.quavorio.sovalite.audio.api.AudioGetPlaylist;
import ru.quavorio.sovalite.audio.api.objects.Artist;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.api.objects.Playlist;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.audio.cache.MusicCache;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class PlaylistFragment extends RecyclerLoaderFragment {
    /**
     * Bundle key under which create stores the Playlist parcelable, read back by
     * createPlaylistIfNeeded.
     */
    public static final String KEY_PLAYLIST = "playlist";
    /**
     * Read lazily from the arguments; header binding and onLoad dereference it without a check, so
     * it must be set before either runs.
     */
    Playlist playlist;
    /**
     * Set by the header holder's constructor and cleared when that holder is recycled.
     */
    PlaylistHeaderHolder headerHolder;
    /**
     * Cover URL last pushed to the header image; rebinding the header with the same URL skips
     * setImageURI, so the image isn't reloaded.
     */
    String oldCover;
    /**
     * Loaded tracks in display order; paging appends to it and a reload or the cached path
     * replaces it.
     */
    List<MusicTrack> tracks = new ArrayList<>();
    /**
     * Playlist owner from the last load, shown as the header author when the playlist has no main
     * artist.
     */
    UserProfile owner;
    /**
     * Becomes false once a page returns fewer than 100 tracks; its negation is also passed as the
     * third argument of PlayerController.setCurrentTracks.
     */
    private boolean canLoadMore = true;
    /**
     * Offset of the next page, advanced by 100 after each successful page.
     */
    private int offset;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs before super, so playlist is already set if the base class binds or loads during
        // its own onViewCreated.
        createPlaylistIfNeeded();
        super.onViewCreated(view, savedInstanceState);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                // No second request while one is running, which would fetch the same offset twice.
                if (isLoading())
                    return;
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 100 tracks the adapter has rows 0 to 100, and the next page loads
                // once row 99 or later is visible.
                if (lastVisible >= tracks.size() - 1 && canLoadMore) {
                    onLoad();
                }
            }
        });
    }

    /**
     * Keeps an already set playlist and leaves it null when there are no arguments.
     */
    private void createPlaylistIfNeeded() {
        if (playlist != null)
            return;
        if (getArguments() == null)
            return;
        playlist = getArguments().getParcelable(KEY_PLAYLIST);
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            // Position 0 is the playlist header, the rest are tracks
            @Override
            public int getItemViewType(int position) {
                // 1 marks the header and 0 a track; onCreateViewHolder picks the holder from the
                // same values.
                return position == 0 ? 1 : 0;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (viewType == 0) {
                    return new MusicItemHolder(parent);
                }
                return new PlaylistHeaderHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (position == 0) {
                    PlaylistHeaderHolder header = (PlaylistHeaderHolder) holder;
                    ((ViewGroup.MarginLayoutParams) header.cover.getLayoutParams()).topMargin = getStatusBarHeight() + SVApp.dp(8);
                    header.playAll.setOnClickListener(v -> playFirstTrack());
                    header.shuffle.setOnClickListener(v -> {
                        if (playlist.isVirtualCached) {
                            List<MusicTrack> tracks = MusicCache.getCachedTracks();
                            Collections.shuffle(tracks);
                            PlayerController.setCurrentTracks(tracks, 0, true);
                        } else {
                            // Count Integer.MAX_VALUE from offset 0 requests the whole playlist in
                            // one shuffled response, with a fresh random seed on each tap; a
                            // failure is only printed.
                            new AudioGet(playlist.ownerId, playlist.id, playlist.accessKey, 0, Integer.MAX_VALUE)
                                    .shuffle(new Random().nextLong())
                                    .exec(new ApiCallback<List<MusicTrack>>() {
                                        @Override
                                        public void onSuccess(List<MusicTrack> tracks) {
                                            PlayerController.setCurrentTracks(tracks, 0, true);
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                        }
                    });
                    if (playlist.cover != null) {
                        // Sets the image only when the cover URL changed since the last bind.
                        if (oldCover == null || !oldCover.equals(playlist.cover)) {
                            oldCover = playlist.cover;
                            String coverUrl = AudioCacheServer.wrapCoverUrl(playlist.cover);
                            header.cover.setImageURI(coverUrl);
                        }
                    } else header.cover.setController(null);
                    header.title.setText(playlist.title);
                    header.author.setVisibility(View.VISIBLE);
                    // Author line: the main artist name first, then the owner's name with a tap
                    // that opens the profile, else the line is hidden.
                    if (!playlist.mainArtist.isEmpty())
                        header.author.setText(playlist.mainArtist);
                    else if (owner != null) {
                        header.author.setText(owner.getName());
                        header.author.setOnClickListener(v -> navigate(ProfileFragment.createFragment(owner.getPeerId())));
                    } else
                        header.author.setVisibility(View.GONE);
                    // A first artist with a non-empty id replaces any listener set above, so a tap
                    // opens the artist's catalog instead.
                    if (playlist.artists.size() > 0) {
                        Artist artist = playlist.artists.get(0);
                        if (!artist.id.equals("")) {
                            header.author.setOnClickListener(v -> {
                                Bundle bundle = new Bundle();
                                bundle.putString("artist_id", artist.id);
                                CatalogFragment frag = new CatalogFragment();
                                frag.setArguments(bundle);
                                navigate(frag);
                            });
                        }
                    }
                    // With a genre the line reads "Genre • year", for example "Jazz • 2019";
                    // without one it shows the year alone when positive, otherwise it is hidden.
                    if (playlist.genres.size() > 0) {
                        header.info.setVisibility(View.VISIBLE);
                        header.info.setText(playlist.genres.get(0).name + " • " + playlist.year);
                    } else if (playlist.year > 0) {
                        header.info.setVisibility(View.VISIBLE);
                        header.info.setText(String.valueOf(playlist.year));
                    } else header.info.setVisibility(View.GONE);
                    if (!playlist.description.isEmpty()) {
                        header.description.setVisibility(View.VISIBLE);
                        header.description.setText(playlist.description);
                    } else
                        header.description.setVisibility(View.GONE);
                } else {
                    MusicItemHolder item = (MusicItemHolder) holder;
                    // Minus one skips the header row.
                    MusicTrack track = tracks.get(position - 1);

                    item.title.setText(track.title);
                    item.artist.setText(track.artist);
                    // The download marker is shown only for tracks found in the cache database.
                    item.cached.setVisibility(MusicCache.hasCachedTrackInDb(track) ? View.VISIBLE : View.GONE);
                    if (track.cover != null) {
                        item.img.setImageURI(track.cover);
                    } else
                        item.img.setController(null);
                }
            }

            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                // Recycling the header drops the reference, so headerHolder only points at a
                // header that is still in use.
                if (holder instanceof PlaylistHeaderHolder)
                    headerHolder = null;
            }

            @Override
            public int getItemCount() {
                // One extra row for the header, so an empty playlist still shows it.
                return tracks.size() + 1;
            }

            @Override
            public long getItemId(int position) {
                // The header gets the fixed id -1, and each track gets an id built from its
                // ownerId and id, as stable ids require.
                if (position == 0)
                    return -1;
                MusicTrack track = tracks.get(position - 1);
                return ViewUtils.storeIntegers(track.ownerId, track.id);
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    protected void onReload() {
        // The next onLoad then starts at offset 0, and its success handler clears the old tracks
        // before adding new ones.
        canLoadMore = true;
        offset = 0;
    }

    @Override
    protected void onLoad() {
        setLoading(true);

        int owner_id = playlist.ownerId;
        String accessKey = playlist.accessKey;
        int playlist_id = playlist.id;
        // When an original access key exists, the page is requested with the original owner, id
        // and key instead of the playlist's own.
        if (playlist.origAccessKey != null) {
            owner_id = playlist.origOwnerId;
            accessKey = playlist.origAccessKey;
            playlist_id = playlist.origPlaylistId;
        }
        // The cached playlist loads in one step from MusicCache, with the current account shown as
        // owner; offset and canLoadMore are left as they are.
        if (playlist.isVirtualCached) {
            tracks = MusicCache.getCachedTracks();
            owner = AccountsManager.getCurrent().toUserProfile();
            dispatchOnLoaded();
        } else new AudioGetPlaylist(owner_id, playlist_id, accessKey, offset, 100).exec(new ApiCallback<AudioGetPlaylist.Result>() {
            @Override
            public void onSuccess(AudioGetPlaylist.Result result) {
                // The first page replaces the list, and later pages are appended.
                if (offset == 0)
                    tracks.clear();
                tracks.addAll(result.audios);
                owner = result.owner;
                dispatchOnLoaded();
                // A short page marks the end: 250 tracks load at offsets 0, 100 and 200, the third
                // page has 50, so paging stops and offset ends at 300.
                if (result.audios.size() < 100)
                    canLoadMore = false;
                offset += 100;
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                dispatchOnError();
            }
        });
    }

    final void playFirstTrack() {
        if (tracks.isEmpty())
            return;
        MusicTrack currentTrack = tracks.get(0);

        // If the first track is already playing or paused, the button toggles it instead of
        // restarting the queue.
        if (PlayerController.isCurrent(currentTrack)) {
            PlayerController.PlayerState state = PlayerController.getCurrentState();
            PlayerController.setCurrentState(state.equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
        } else {
            // A track without a URL plays only if FMUtils.couldBypass allows it; otherwise a toast
            // is shown and nothing starts.
            if (currentTrack.url.isEmpty() && !FMUtils.couldBypass(currentTrack))
                Toast.makeText(getActivity(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
            else
                PlayerController.setCurrentTracks(tracks, 0, !canLoadMore);
        }
    }

    /**
     * The playlist goes into the fragment arguments, which createPlaylistIfNeeded reads back when
     * the view is created.
     */
    public static PlaylistFragment create(Playlist playlist) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PlaylistFragment.KEY_PLAYLIST, playlist);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.album;
    }

    class PlaylistHeaderHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView author;
        TextView info;
        TextView description;
        SimpleDraweeView cover;
        LinearLayout playAll;
        LinearLayout shuffle;

        PlaylistHeaderHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_header, parent, false));
            // Each newly created header holder records itself so the fragment can reach the live
            // header.
            headerHolder = this;

            title = itemView.findViewById(R.id.playlist_title);
            author = itemView.findViewById(R.id.playlist_artist);
            info = itemView.findViewById(R.id.playlist_sinfo);
            description = itemView.findViewById(R.id.playlist_desc);
            cover = itemView.findViewById(R.id.playlist_cover);

            playAll = itemView.findViewById(R.id.listen_all);
            shuffle = itemView.findViewById(R.id.shuffle_playlist);
            // Both buttons get the same rounded ripple background from the theme's button color.
            playAll.setBackground(DrawableUtils.createRippleRoundedBg(R.attr.vkButtonColor, R.dimen.message_radius_smaller));
            shuffle.setBackground(DrawableUtils.createRippleRoundedBg(R.attr.vkButtonColor, R.dimen.message_radius_smaller));
        }
    }

    class MusicItemHolder extends RecyclerView.ViewHolder {
        TextView title, artist;
        SimpleDraweeView img;
        ImageView cached;

        MusicItemHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card, parent, false));
            title = itemView.findViewById(R.id.track_name);
            artist = itemView.findViewById(R.id.track_artist);
            img = itemView.findViewById(R.id.audio_image);
            cached = itemView.findViewById(R.id.iv_audio_card_download);

            itemView.setOnClickListener(v -> {
                // Minus one skips the header; Math.max turns NO_POSITION (-1) into index 0 instead
                // of -2.
                int i = Math.max(0, getAdapterPosition() - 1);
                MusicTrack track = tracks.get(i);
                // A tap on the current track toggles play/pause; any other track starts the loaded
                // list from that index.
                if (PlayerController.isCurrent(track)) {
                    PlayerController.PlayerState state = PlayerController.getCurrentState();
                    PlayerController.setCurrentState(state.equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                } else {
                    if (track.url.isEmpty() && !FMUtils.couldBypass(track))
                        Toast.makeText(v.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                    else
                        PlayerController.setCurrentTracks(tracks, i, !canLoadMore);
                }
            });
            itemView.findViewById(R.id.iv_audio_more).setOnClickListener(v -> {
                int pos = getAdapterPosition();
                // Ignores taps on a row that is not bound to an adapter position.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                MusicCardSheet.create(tracks.get(pos - 1)).show(getFragmentManager());
            });
            // Hidden until binding sets it from the cache state.
            cached.setVisibility(View.GONE);
        }
    }
}
