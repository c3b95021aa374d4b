/*
 * Shows one user's music screen as a single recycler list with a banner row, a horizontal
 * playlists strip, a shuffle row and that user's tracks. Tracks are fetched from AudioGetExtended
 * in pages of 100 and written to MusicCache. Each page is appended to the static tracks list, and
 * its playlists and profiles are added too. Scrolling near the end loads the next page until a
 * short page or an offline fallback stops paging, and a reload resets all of it. Several methods
 * repeat the same count of leading rows to map an adapter position to a track index, so those
 * formulas must change together.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.AudioGet;
import ru.quavorio.sovalite.audio.api.AudioGetExtended;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.api.objects.Playlist;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.audio.cache.MusicCache;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.im.LongPoll;

public class TracksFragment extends RecyclerLoaderFragment {
    /**
     * Key under which createFragment stores the user id; onCreate reads it back and falls back to
     * the current account when it is absent.
     */
    private static String EXTRA_USER_ID = "extra_user_id";
    /**
     * Any broadcast with this action makes the receiver below rebind the whole list.
     */
    public static final String ACTION_TRACKS_CHANGED = "ru.quavorio.sovalite.action.TRACKS_CHANGED";

    /**
     * View types returned by getItemViewType; onCreateViewHolder treats every type other than
     * banner, track and shuffle as the playlists header.
     */
    private static final int TYPE_TRACK = 0;
    private static final int TYPE_PLAYLISTS = 1;
    private static final int TYPE_SHUFFLE = 2;
    private static final int TYPE_BANNER = 3;

    /**
     * Static, so all instances and every holder share one list; onCreate and onReload clear it, so
     * a newly created fragment wipes what an earlier one loaded.
     */
    public static List<MusicTrack> tracks = new ArrayList<>();

    /**
     * Whether this list is empty decides if the header row exists, which shifts every track
     * position by one.
     */
    private List<Playlist> playlists = new ArrayList<>();

    /**
     * Owners of playlists, searched by id to label playlist subtitles.
     */
    private List<UserProfile> profiles = new ArrayList<>();

    /**
     * Index of the next page to request; it grows by 100 after each successful page.
     */
    private int offset = 0;
    /**
     * Cleared by a page shorter than 100 or by the offline fallback; its negation is passed to
     * PlayerController when a track row starts playback.
     */
    private boolean canLoadMore = true;
    private int userId = AccountsManager.getCurrentId();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // notifyDataSetChanged rebinds every row, so fields such as the cached flag are read
            // again.
            if (ACTION_TRACKS_CHANGED.equals(intent.getAction()) && getAdapter() != null)
                getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * The id goes into the arguments bundle, so it is still there when the fragment is recreated.
     */
    public static TracksFragment createFragment(int userId) {
        TracksFragment fragment = new TracksFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_USER_ID, userId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; requireNonNull throws if the fragment has
        // no activity at that point.
        Objects.requireNonNull(getActivity()).registerReceiver(receiver, new IntentFilter(ACTION_TRACKS_CHANGED));

        if (getArguments() != null)
            this.userId = getArguments().getInt(EXTRA_USER_ID, AccountsManager.getCurrentId());

        // Clearing the shared static list makes each new fragment start from the first page.
        tracks.clear();
        this.offset = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
                // Loads the next page once the last visible position reaches tracks.size() - 1,
                // for example 99 with 100 tracks. The isLoading check keeps a second request from
                // starting while one is running.
                if (!isLoading() && lm.findLastVisibleItemPosition() >= tracks.size() - 1 && canLoadMore)
                    onLoad();
            }
        });

        toolbarStroke.setVisibility(View.GONE);
    }

    /**
     * Search rows built here read MusicFragment.searchResults instead of the static tracks list.
     */
    SearchItemHolder createNewSearchHolder(ViewGroup group) {
        return new SearchItemHolder(group);
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.music);
    }

    // Rows: optional FlexMusic banner, optional playlists header, shuffle button, then tracks
    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup group, int type) {
                return type == TYPE_BANNER ? new FMBannerHolder(group) : type == TYPE_TRACK ? new MusicItemHolder(group) : type == TYPE_SHUFFLE ? new ShuffleHolder(group) : new PlaylistsHeaderHolder(group);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The FlexMusic preference is read again on every bind, so a changed preference
                // changes the layout on the next rebind.
                boolean noFlexMusic = Prefs.getFlexMusicUrl().isEmpty();
                if (position == 0 && !noFlexMusic) {
                    ((FMBannerHolder)holder).banner.setImageURI(FMUtils.adImage);
                    return;
                }
                // The header and shuffle rows set up their content in their constructors and need
                // nothing from bind.
                if (!playlists.isEmpty() && position == (noFlexMusic ? 0 : 1))
                    return;
                if (position == (noFlexMusic ? 0 : 1) + (playlists.isEmpty() ? 0 : 1))
                    return;
                MusicItemHolder musicHolder = (MusicItemHolder) holder;
                // Subtracts the leading rows from the position. Example: with the banner and
                // playlists both present, position 3 gives 3 - 2 - 1 = 0, the first track.
                MusicTrack track = tracks.get(position - (playlists.isEmpty() ? 1 : 2) - (noFlexMusic ? 0 : 1));
                musicHolder.title.setText(track.title);
                musicHolder.artist.setText(track.artist);
                if (track.cover != null) {
                    musicHolder.img.setImageURI(track.cover);
                } else {
                    // Clearing the controller keeps a recycled holder from showing the previous
                    // track's cover.
                    musicHolder.img.setController(null);
                }
                musicHolder.cached.setVisibility(track.cached ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemViewType(int position) {
                boolean noFlexMusic = Prefs.getFlexMusicUrl().isEmpty();
                // Checks rows in the same order as onBindViewHolder: banner, then header, then
                // shuffle, then tracks.
                return position == 0 && !noFlexMusic ? TYPE_BANNER : position == (noFlexMusic ? 0 : 1) && !playlists.isEmpty() ? TYPE_PLAYLISTS : position == (noFlexMusic ? 0 : 1) + (playlists.isEmpty() ? 0 : 1) ? TYPE_SHUFFLE : TYPE_TRACK;
            }

            @Override
            public int getItemCount() {
                // Adds the leading rows to the track count. Example: 100 tracks with the banner
                // and playlists gives 100 + 1 + 1 + 1 = 103; with neither it gives 101.
                return tracks.size() + ((playlists.isEmpty() ? 0 : 1) + 1 + (Prefs.getFlexMusicUrl().isEmpty() ? 0 : 1));
            }

            @Override
            public long getItemId(int position) {
                boolean noFlexMusic = Prefs.getFlexMusicUrl().isEmpty();
                // Non-track rows return negative ids, and track rows return the track's own id.
                if (position == 0 && !noFlexMusic)
                    return -2;
                if (position == (noFlexMusic ? 0 : 1) && !playlists.isEmpty())
                    return -1;
                if (position == (noFlexMusic ? 0 : 1) + (playlists.isEmpty() ? 0 : 1))
                    return -2;
                return tracks.get(position - (playlists.isEmpty() ? 1 : 2) - (noFlexMusic ? 0 : 1)).id;
            }
        };
        // Stable ids let RecyclerView match holders to items across notifyDataSetChanged, which
        // depends on getItemId being consistent with getItemViewType.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected void onReload() {
        // Resets paging so that the next onLoad requests offset 0, which is also the only case
        // that adds the cached playlist.
        this.offset = 0;
        tracks.clear();
        this.playlists.clear();
        this.profiles.clear();
        this.canLoadMore = true;
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        // Requests a page of 100 tracks starting at offset; 100 is also the step for offset and
        // the threshold for a short page.
        new AudioGetExtended(userId, offset, 100, 12).exec(new ApiCallback<AudioGetExtended.Result>() {
            @Override
            public void onSuccess(AudioGetExtended.Result result) {
                MusicCache.insertOrUpdate(result.audios);
                // Computed before the post, while offset still has its pre-page value, so the
                // cached playlist is added only for the first page and only when MusicCache holds
                // tracks.
                boolean addCached = offset == 0 && !MusicCache.getCachedTracks().isEmpty();
                // All list changes and onLoaded run inside one posted task on the fragment's
                // handler, so the adapter sees them together.
                getHandler().post(() -> {
                    tracks.addAll(result.audios);
                    if (addCached)
                        playlists.add(Playlist.createCached());
                    playlists.addAll(result.playlists);
                    profiles.addAll(result.profiles);
                    offset += 100;
                    // A short page ends paging. Example: 37 returned tracks means no further
                    // requests.
                    if (result.audios.size() < 100)
                        canLoadMore = false;
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // When offline, the cached tracks stand in for the list and paging stops. When
                // online, the failure shows the error state instead.
                if (!LongPoll.isOnline()) {
                    tracks.addAll(MusicCache.getCachedTracks());
                    canLoadMore = false;
                    getHandler().post(TracksFragment.this::onLoaded);
                } else getHandler().post(TracksFragment.this::onError);
            }
        });
    }

    @Override
    protected int getToolbarHeight() {
        return 0;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }


    /**
     * Track row. A tap toggles play and pause for the current track; otherwise it starts playback
     * from the tapped track.
     */
    public class MusicItemHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.track_name);
        TextView artist = itemView.findViewById(R.id.track_artist);
        SimpleDraweeView img = itemView.findViewById(R.id.audio_image);
        ImageView cached = itemView.findViewById(R.id.iv_audio_card_download);

        MusicItemHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.audio_card, root, false));

            itemView.setOnClickListener(v -> {
                MusicTrack track = getTrack(getAdapterPosition());
                if (PlayerController.isCurrent(track))
                    PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                else {
                    // A track with an empty URL plays only if FMUtils.couldBypass accepts it. The
                    // start index is the adapter position for search rows; otherwise it is the
                    // position minus the leading rows, counted as in getItemCount.
                    if (track.url.isEmpty() && !FMUtils.couldBypass(track))
                        Toast.makeText(v.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                    else
                        PlayerController.setCurrentTracks(getTracks(), this instanceof SearchItemHolder ? getAdapterPosition() : getAdapterPosition() - ((playlists.isEmpty() ? 0 : 1) + 1 + (Prefs.getFlexMusicUrl().isEmpty() ? 0 : 1)), !canLoadMore);
                }
            });

            // The more button opens a MusicCardSheet for the track in this row.
            itemView.findViewById(R.id.iv_audio_more).setOnClickListener(view -> MusicCardSheet.create(getTrack(getAdapterPosition())).show(getFragmentManager()));

            // The cached icon stays hidden until a bind sets it from the track.
            cached.setVisibility(View.GONE);
        }

        /**
         * Overridden by SearchItemHolder; this version returns the shared static tracks list.
         */
        protected List<MusicTrack> getTracks() {
            return tracks;
        }

        /**
         * Same position-to-index mapping as onBindViewHolder, so the two must change together.
         */
        protected MusicTrack getTrack(int position) {
            return tracks.get(position - (playlists.isEmpty() ? 1 : 2) - (Prefs.getFlexMusicUrl().isEmpty() ? 0 : 1));
        }
    }

    /**
     * Header row holding a horizontal recycler. Its adapter is created once per holder and reads
     * the fragment's playlists and profiles each time it binds.
     */
    private class PlaylistsHeaderHolder extends RecyclerView.ViewHolder {
        private TextView showAll = itemView.findViewById(R.id.playlists_show_all);
        private RecyclerView recycler = itemView.findViewById(R.id.playlists_recycler);

        PlaylistsHeaderHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.playlists_container, root, false));

            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            lm.setOrientation(RecyclerView.HORIZONTAL);
            this.recycler.setLayoutManager(lm);

            this.recycler.setAdapter(new RecyclerView.Adapter<PlaylistHolder>() {
                @NonNull
                @Override
                public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup group, int type) {
                    return new PlaylistHolder(group);
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onBindViewHolder(@NonNull PlaylistHolder holder, int i) {
                    Playlist item = playlists.get(i);
                    if (item.cover != null)
                        holder.cover.setImageURI(AudioCacheServer.wrapCoverUrl(item.cover));
                    else
                        holder.cover.setController(null);
                    holder.title.setText(item.title);
                    // A nonzero origOwnerId takes precedence over ownerId.
                    int ownerId = item.origOwnerId != 0 ? item.origOwnerId : item.ownerId;
                    // Subtitle order: my_playlist for the current account, then the matching
                    // profile's name, then mainArtist when no profile is found.
                    if (ownerId == AccountsManager.getCurrentId())
                        holder.subtitle.setText(R.string.my_playlist);
                    else {
                        UserProfile profile = getProfile(ownerId);
                        if (profile != null)
                            holder.subtitle.setText(profile.toOwner().name);
                        else
                            holder.subtitle.setText(item.mainArtist);
                    }
                    // Outer items get a 12dp margin and inner gaps 4dp. Example: a single playlist
                    // gets 12dp on both sides because it is both first and last.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                    lp.setMarginStart(SVApp.dp(i == 0 ? 12 : 4));
                    lp.setMarginEnd(SVApp.dp(i == playlists.size() - 1 ? 12 : 4));
                }

                // Linear scan over profiles; returns null when no profile has the id.
                private UserProfile getProfile(int id) {
                    for (UserProfile profile : profiles)
                        if (profile.userId == id)
                            return profile;
                    return null;
                }

                @Override
                public int getItemCount() {
                    return playlists.size();
                }
            });

            // Show all opens PlaylistsFragment.
            this.showAll.setOnClickListener((v) -> navigate(new PlaylistsFragment()));
        }
    }

    private class PlaylistHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView cover = itemView.findViewById(R.id.playlist_cover);
        private TextView title = itemView.findViewById(R.id.playlist_title);
        private TextView subtitle = itemView.findViewById(R.id.playlist_subtitle);

        PlaylistHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.playlist_item, root, false));

            // Opens PlaylistFragment for the playlist at the tapped adapter position; this
            // requires the host activity to be a ContainerActivity.
            itemView.setOnClickListener((v) -> ((ContainerActivity) Objects.requireNonNull(getActivity())).navigate(PlaylistFragment.create(playlists.get(getAdapterPosition()))));
        }
    }

    /**
     * Shuffle row. A tap shows a progress dialog, asks AudioGet for a shuffled list with a random
     * seed, and plays the result from index 0.
     */
    private class ShuffleHolder extends RecyclerView.ViewHolder {
        private Random r = new Random();

        ShuffleHolder(@NonNull ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.audio_shuffle, root, false));

            itemView.setOnClickListener((v) -> {
                ProgressDialog pd = new ProgressDialog(root.getContext());
                pd.show();
                new AudioGet(userId, 0, 0).shuffle(r.nextInt()).exec(new ApiCallback<List<MusicTrack>>() {
                    @Override
                    public void onSuccess(List<MusicTrack> tracks) {
                        PlayerController.setCurrentTracks(tracks, 0, true);
                        // The dialog is cancelled through the handler in both callbacks, so it
                        // closes whether the request succeeds or fails.
                        getHandler().post(pd::cancel);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getHandler().post(pd::cancel);
                    }
                });
            });
        }
    }

    /**
     * Banner row, shown only when a FlexMusic URL is set. Its image is bound in onBindViewHolder
     * from FMUtils.adImage, and a tap opens FMUtils.adUrl through an ACTION_VIEW intent.
     */
    private class FMBannerHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView banner;

        private FMBannerHolder(@NonNull ViewGroup group) {
            super(LayoutInflater.from(group.getContext()).inflate(R.layout.fm_banner, group, false));

            banner = itemView.findViewById(R.id.fm_banner);

            // The mark button shows an information dialog that has only an OK button.
            itemView.findViewById(R.id.fm_mark).setOnClickListener(v -> new AlertDialog.Builder(getActivity()).setTitle(R.string.flex_music).setMessage(R.string.flex_music_desc).setPositiveButton(android.R.string.ok, null).create().show());
            banner.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FMUtils.adUrl))));
        }
    }

    /**
     * Reuses the track row for search results, which have no leading rows, so the adapter position
     * is used directly as the index.
     */
    protected class SearchItemHolder extends MusicItemHolder {

        SearchItemHolder(ViewGroup root) {
            super(root);
        }

        @Override
        protected List<MusicTrack> getTracks() {
            return MusicFragment.searchResults;
        }

        @Override
        protected MusicTrack getTrack(int position) {
            return MusicFragment.searchResults.get(position);
        }
    }
}
