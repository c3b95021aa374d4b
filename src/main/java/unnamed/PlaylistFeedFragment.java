/*
 * Shows a user's music feed as one vertical list: an optional promo banner when an FM URL is
 * configured, a horizontal row of playlists when any are loaded, a shuffle button, then the user's
 * tracks. loadData fetches pages of 100 tracks, plus playlists and users, through SectionRequest.
 * It caches the tracks through MusicCache and appends everything on the main thread. Scrolling
 * near the end requests the next page until a short page clears hasMore. The row position maths is
 * repeated in getItemViewType, getItemId, onBindViewHolder and TrackHolder, so all four must
 * change together. Every row is rebound when the player reports a track or state change and when
 * the tracks-changed broadcast arrives.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PlaylistFeedFragment extends RecyclerListFragment implements
        PlayerController.PlayerListener {

    /**
     * Static, so the list is shared by every instance of this fragment and by any code that reads
     * PlaylistFeedFragment.tracks. onCreate and onBeforeReload both clear it, so creating a second
     * feed also empties the rows of the first.
     */
    public static List<Audio> tracks = new ArrayList<>();
    /**
     * Bundle key under which newInstance stores the user id that onCreate reads back.
     */
    private static String ARG_USER_ID = "extra_user_id";

    private List<Playlist> playlists = new ArrayList<>();
    private List<UserProfile> users = new ArrayList<>();

    /**
     * Index of the next track to request; it is advanced by the page size of 100 after each
     * successful page, on the main thread.
     */
    private int offset = 0;
    /**
     * Cleared when a page returns fewer than 100 tracks or the offline fallback runs; the scroll
     * listener requests no pages while it is false.
     */
    private boolean hasMore = true;
    /**
     * Defaults to the signed-in account and is replaced in onCreate by the id passed to
     * newInstance, if arguments are present.
     */
    private int userId = AccountManager.getCurrentId();

    /**
     * Registered in onCreate and unregistered in onDestroy. A broadcast with any other action is
     * ignored, and nothing happens before the adapter exists.
     */
    private BroadcastReceiver tracksChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notify about the track change.
            if (!"ru.quavorio.sovalite.action.TRACKS_CHANGED".equals(intent.getAction())) {
                return;
            }
            if (getAdapter() == null) {
                return;
            }
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public CharSequence getTitle() {
        return getTitleText();
    }

    public static PlaylistFeedFragment newInstance(int userId) {
        PlaylistFeedFragment fragment = new PlaylistFeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Player callbacks rebind every row so the playing indicator follows the current track and
     * play state. The null check covers callbacks that arrive before createAdapter has run.
     */
    @Override
    public void onTrackChanged(Audio track) {
        if (this.getAdapter() != null) {
            this.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        if (this.getAdapter() != null) {
            this.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration must stay paired with the unregister in onDestroy. requireNonNull
        // throws if the fragment has no activity.
        Objects.requireNonNull(getActivity()).registerReceiver(tracksChangedReceiver,
                new IntentFilter("ru.quavorio.sovalite.action.TRACKS_CHANGED"));
        if (getArguments() != null)
            userId = getArguments().getInt(ARG_USER_ID, AccountManager.getCurrentId());
        // Starts each new fragment from an empty shared list and the first page.
        tracks.clear();
        offset = 0;
        // Removed again in onDestroy, paired with the receiver.
        PlayerController.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Objects.requireNonNull(getActivity()).unregisterReceiver(tracksChangedReceiver);
        PlayerController.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) PlaylistFeedFragment.this.recyclerView.getLayoutManager();
                assert layoutManager != null;
                // Loads the next page only when no request is in flight, more pages remain and the
                // last visible position has reached tracks.size() - 1.
                if (isLoading() || layoutManager.findLastVisibleItemPosition() < tracks.size() - 1 || !hasMore)
                    return;
                loadData();
            }
        });
        // Hidden here; the loadData callbacks call showContent once data has arrived.
        contentView.setVisibility(View.GONE);
    }

    public String getTitleText() {
        return getResources().getString(R.string.my_music);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The row at a position depends on two header flags: the banner row exists when
        // AppSettings.getFmUrl() is non-empty, and the playlists row exists when playlists is
        // non-empty. The shuffle row always follows them. With both present, positions 0, 1 and 2
        // are the banner, playlists and shuffle rows, and position 3 shows tracks[0].
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View types come from getItemViewType: 3 is the banner, 0 a track and 2 the
                // shuffle row. Anything else (1) gets the horizontal playlists row.
                if (viewType == 3) {
                    return new PromoHolder(parent);
                } else if (viewType == 0) {
                    return new TrackHolder(parent);
                } else if (viewType == 2) {
                    return new ShuffleHolder(parent);
                } else {
                    return new HorizontalListHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
                int fmOffset = AppSettings.getFmUrl().isEmpty() ? 0 : 1;
                if (i == 0 && fmOffset == 1) {
                    PromoHolder promo = (PromoHolder) holder;
                    promo.bannerView.setImageURI(AdLoader.flexTargetUrl);
                    return;
                }
                // The playlists row needs no binding because its inner adapter reads the playlists
                // list directly. The shuffle row below has nothing to bind either.
                if (!playlists.isEmpty() && i == fmOffset) {
                    return;
                }
                if (i == (playlists.isEmpty() ? 0 : 1) + fmOffset) {
                    return;
                }
                TrackHolder track = (TrackHolder) holder;
                // Subtracts the header rows; with no banner and no playlists, position 1 maps to
                // tracks[0].
                Audio audio = tracks.get(i - (playlists.isEmpty() ? 0 : 1) - 1 - fmOffset);
                track.titleView.setText(audio.title);
                track.artistView.setText(audio.artist);
                if (audio.thumbUrl != null) {
                    track.coverView.setImageURI(audio.thumbUrl);
                } else {
                    // Clears the image left on a recycled row when the new track has no thumbnail.
                    track.coverView.setController(null);
                }
                track.explicitBadge.setVisibility(audio.extraFlag ? View.VISIBLE : View.GONE);
                // The indicator shows only on the current track, and its activated state tells
                // playing from paused.
                if (PlayerController.getCurrentTrack() != null
                        && PlayerController.getCurrentTrack().isSameTrack(audio)) {
                    track.playingIndicator.setVisibility(View.VISIBLE);
                    track.playingIndicator.setActivated(PlayerController.getState() == PlayerController.PlayerState.PLAYING);
                } else {
                    track.playingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemViewType(int i) {
                int fmOffset = AppSettings.getFmUrl().isEmpty() ? 0 : 1;
                if (i == 0 && fmOffset == 1) {
                    return 3;
                }
                if (i == fmOffset && !playlists.isEmpty()) {
                    return 1;
                }
                // Without a banner or playlists, position 0 is the shuffle row (type 2) and every
                // later position is a track (type 0).
                return i == (playlists.isEmpty() ? 0 : 1) + fmOffset ? 2 : 0;
            }

            @Override
            public int getItemCount() {
                // Optional banner, optional playlists row, shuffle button, then the tracks
                return tracks.size() + (playlists.isEmpty() ? 0 : 1) + 1 +
                        (AppSettings.getFmUrl().isEmpty() ? 0 : 1);
            }

            @Override
            public long getItemId(int position) {
                int fmOffset = AppSettings.getFmUrl().isEmpty() ? 0 : 1;
                if (position == 0 && fmOffset == 1) {
                    return -2;
                }
                if (position == fmOffset && !playlists.isEmpty()) {
                    return -1;
                }
                if (position == (playlists.isEmpty() ? 0 : 1) + fmOffset) {
                    return -2; // Shuffle button
                }
                // Header rows get fixed negative ids, and each track row uses its audioId.
                // setHasStableIds(true) below needs these ids to stay the same for the same item.
                return tracks.get(position - (playlists.isEmpty() ? 0 : 1) - fmOffset - 1).audioId;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected void onBeforeReload() {
        // Resets paging and empties every list so a reload starts again from the first page.
        offset = 0;
        tracks.clear();
        playlists.clear();
        users.clear();
        hasMore = true;
    }

    @Override
    protected void loadData() {
        setLoading(true);
        // Requests tracks starting at offset. The 100 is the page size that the offset step and
        // the end-of-list check both rely on.
        new SectionRequest(userId, offset, 100, 12).exec(new ApiCallback<SectionRequest.Result>() {
            @Override
            public void onSuccess(SectionRequest.Result sectionResult) {
                handleSection(sectionResult);
            }

            void handleSection(SectionRequest.Result sectionResult) {
                // The cache is written here on the callback thread, and hasCached is read only
                // after that write.
                MusicCache.saveTracks(sectionResult.tracks);
                boolean hasCached = !MusicCache.getCachedTracks().isEmpty();
                // The lists and the paging state change inside this posted block, on the main
                // thread where the adapter reads them.
                getMainHandler().post(() -> {
                    tracks.addAll(sectionResult.tracks);
                    // On the first page only, and only if the cache holds tracks, the item from
                    // Playlist.createEmpty() goes ahead of the fetched playlists. That also makes
                    // the playlists row appear.
                    if (offset == 0 && hasCached) {
                        playlists.add(Playlist.createEmpty());
                    }
                    playlists.addAll(sectionResult.playlists);
                    users.addAll(sectionResult.users);
                    offset += 100;
                    // A page shorter than 100 is the last one. For example, 37 tracks at offset
                    // 200 set hasMore to false and leave offset at 300.
                    if (sectionResult.tracks.size() < 100) {
                        hasMore = false;
                    }

                    showContent();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Offline: fall back to the cached tracks.
                if (!LongPollManager.isNetworkAvailable()) {
                    // With no network, the cached tracks are appended as they are and paging
                    // stops. Any other failure shows the error view.
                    List<Audio> cachedTracks = MusicCache.getCachedTracks();
                    getMainHandler().post(() -> {
                        tracks.addAll(cachedTracks);
                        hasMore = false;

                        showContent();
                    });
                    return;
                }
                getMainHandler().post(PlaylistFeedFragment.this::showError);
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

    /**
     * One playlist card in the horizontal row. A click uses this holder's position inside that row
     * as an index into playlists.
     */
    private class PlaylistHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView subtitleView;

        PlaylistHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_list_item, parent, false));
            coverView = itemView.findViewById(R.id.playlist_cover);
            titleView = itemView.findViewById(R.id.playlist_title);
            subtitleView = itemView.findViewById(R.id.playlist_subtitle);
            itemView.setOnClickListener(this::onItemClick);
            coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverAltDrawable());
        }

        /**
         * The host activity must be a MainActivity2, because the cast fails otherwise.
         */
        private void onItemClick(View v) {
            ((MainActivity2) Objects.requireNonNull(getActivity()))
                    .showFragment(PlaylistFragment.newInstance(playlists.get(getAdapterPosition())));
        }
    }

    /**
     * Holds the horizontal playlists row and its "more" button, which opens PlaylistsFragment for
     * the same userId.
     */
    private class HorizontalListHolder extends RecyclerView.ViewHolder {
        private RecyclerView list;
        private TextView moreButton;

        HorizontalListHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_list_holder, parent, false));
            list = itemView.findViewById(R.id.list);
            moreButton = itemView.findViewById(R.id.more_playlists);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            list.setLayoutManager(manager);
            list.setAdapter(new RecyclerView.Adapter() {

                @SuppressLint("SetTextI18n")
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
                    PlaylistHolder playlist = (PlaylistHolder) holder;
                    Playlist pl = playlists.get(i);
                    if (pl.photoUrl != null) {
                        playlist.coverView.setImageURI(CoverUrlResolver.resolveCoverUrl(pl.photoUrl));
                    } else {
                        playlist.coverView.setController(null);
                    }
                    playlist.titleView.setText(pl.title);
                    // A copied playlist is credited to its original owner. An originalOwnerId of 0
                    // means there is none, so ownerId is used.
                    int origId = pl.originalOwnerId != 0 ? pl.originalOwnerId : pl.ownerId;
                    // The subtitle falls back in order: the "your" string for the signed-in
                    // account, then the matching name from users, then the playlist's mainArtist.
                    if (origId == AccountManager.getCurrentId()) {
                        playlist.subtitleView.setText(R.string.playlist_your);
                    } else {
                        UserProfile user = findUser(origId);
                        if (user != null) {
                            playlist.subtitleView.setText(user.getPresenter().name);
                        } else {
                            playlist.subtitleView.setText(pl.mainArtist);
                        }
                    }
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playlist.itemView.getLayoutParams();
                    // Cards get 12 dp at the list edges and 4 dp elsewhere. With three playlists,
                    // the first has 12/4, the middle 4/4 and the last 4/12.
                    params.setMarginStart(SVApp.dpToPx(i == 0 ? 12f : 4f));
                    params.setMarginEnd(SVApp.dpToPx(i == playlists.size() - 1 ? 12f : 4f));
                }

                // Linear scan of users; returns null when no profile has that id.
                private UserProfile findUser(int uid) {
                    for (UserProfile user : users) {
                        if (user.id == uid) return user;
                    }
                    return null;
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new PlaylistHolder(parent);
                }

                @Override
                public int getItemCount() {
                    return playlists.size();
                }
            });
            moreButton.setOnClickListener(this::onMoreClick);
        }

        private void onMoreClick(View v) {
            showFragment(PlaylistsFragment.newInstance(userId));
        }
    }

    private class ShuffleHolder extends RecyclerView.ViewHolder {
        /**
         * One generator per holder, so each tap sends a new shuffle seed.
         */
        private Random random = new Random();

        ShuffleHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_shuffle, parent, false));
            itemView.setOnClickListener(this::onShuffleClick);
        }

        private void onShuffleClick(View v) {
            // The context must be an Activity, because the dialog is attached to its R.id.content
            // view.
            LoaderDialog dialog = new LoaderDialog(v.getContext(), ((ViewGroup) ((Activity) v.getContext()).findViewById(R.id.content)));
            dialog.show();
            // Asks the server for the user's tracks in shuffled order and plays them from index 0.
            // The dialog is dismissed on the main thread on both success and failure.
            new AudioListRequest(userId, 0, 0).setShuffleSeed(random.nextInt()).exec(new ApiCallback<List<Audio>>() {
                @Override
                public void onSuccess(List<Audio> audios) {
                    handleTracks(audios);
                }

                // The parameter shadows the static tracks field, so the server's shuffled list is
                // played and the feed list is left untouched.
                private void handleTracks(List<Audio> tracks) {
                    PlayerController.play(tracks, 0, true);
                    getMainHandler().post(dialog::dismiss);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(dialog::dismiss);
                }
            });
        }
    }

    /**
     * Banner row shown when an FM URL is set; its image comes from AdLoader.flexTargetUrl in
     * onBindViewHolder.
     */
    private class PromoHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView bannerView;

        private PromoHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.flex_banner, parent, false));
            bannerView = itemView.findViewById(R.id.flex_banner);
            // The advertising label opens an info dialog, and the banner image opens
            // AdLoader.flexImageLink through an ACTION_VIEW intent.
            itemView.findViewById(R.id.advertising).setOnClickListener(this::onInfoClick);
            bannerView.setOnClickListener(this::onLinkClick);
        }

        private void onInfoClick(View v) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.playlist_type_audio)
                    .setMessage(R.string.ad_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }

        private void onLinkClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdLoader.flexImageLink)));
        }
    }

    public class TrackHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        SimpleDraweeView coverView;
        ImageView explicitBadge;
        ImageView playingIndicator;

        TrackHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
            titleView = itemView.findViewById(R.id.title);
            artistView = itemView.findViewById(R.id.artist);
            coverView = itemView.findViewById(R.id.cover);
            explicitBadge = itemView.findViewById(R.id.explicit);
            playingIndicator = itemView.findViewById(R.id.playing_indicator);
            itemView.setOnClickListener(this::onPlayClick);
            itemView.findViewById(R.id.more).setOnClickListener(this::onMoreClick);
            explicitBadge.setVisibility(View.GONE);
            coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
            playingIndicator.setImageDrawable(PlayerArtwork.buildPlayerStyle());
        }

        private void onPlayClick(View v) {
            Audio track = getTrackAt(getAdapterPosition());
            // Tapping the current track toggles it between playing and paused instead of
            // restarting it.
            if (PlayerController.isCurrentTrack(track)) {
                PlayerController.broadcastState(
                        PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                                PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                return;
            }

            // A track with an empty url is refused with a toast unless AdLoader.isAdEligible
            // accepts it.
            if (track.url.isEmpty() && !AdLoader.isAdEligible(track)) {
                Toast.makeText(v.getContext(), R.string.audio_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            // The index drops the header rows the same way getTrackAt does. The last argument is
            // !hasMore, which is true once paging has finished.
            PlayerController.play(getTracks(), getAdapterPosition() - (playlists.isEmpty() ? 0 : 1) - 1 -
                    (AppSettings.getFmUrl().isEmpty() ? 0 : 1), !hasMore);
        }

        private void onMoreClick(View v) {
            int pos = getAdapterPosition();
            // NO_POSITION (-1) is returned while the row is not bound to a position, for example
            // during removal; the guard keeps it from becoming a list index.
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
         * Returns the Audio object at the given adapter position, skipping the rows
         * placed above the tracks.
         */
        protected Audio getTrackAt(int adapterPosition) {
            // For example, with a banner and no playlists, position 2 maps to tracks[0].
            return tracks.get(adapterPosition - (playlists.isEmpty() ? 0 : 1) - 1 -
                    (AppSettings.getFmUrl().isEmpty() ? 0 : 1));
        }
    }
}
