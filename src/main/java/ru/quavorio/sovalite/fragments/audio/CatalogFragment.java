/*
 * Shows a music catalog screen as a vertical list of sections, loaded for one artist when an
 * artist ID argument is present and as the general catalog otherwise. onLoad fetches the catalog,
 * then on the handler replaces the shared item and profile lists and calls onLoaded.
 * CatalogAdapter reads those lists, picks a holder layout per section type, and fills each section
 * with a nested list of playlists or tracks. Playlist subtitles fall back to owner names looked up
 * through findOwner in the loaded profiles, and taps on tracks or play buttons go to
 * PlayerController. canLoadMore is cleared after each successful load and set again by onReload.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.graphics.PorterDuff;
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.AudioGetCatalog;
import ru.quavorio.sovalite.audio.api.objects.CatalogItem;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.api.objects.Playlist;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.base.OverrideStatusbarFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.utils.fresco.NativeBlurPostprocessor;
import ru.quavorio.sovalite.utils.general.PlayerUtils;

public class CatalogFragment extends RecyclerLoaderFragment implements OverrideStatusbarFragment {
    /**
     * Catalog sections in display order; CatalogAdapter reads positions and the count straight
     * from this list, so it is only changed inside the handler-posted load callbacks.
     */
    private List<CatalogItem> list = new ArrayList<>();
    /**
     * Profiles returned with the last catalog load, searched by findOwner to name playlist owners.
     */
    private List<UserProfile> profiles = new ArrayList<>();
    /**
     * Artist whose catalog is shown, or null for the general catalog; set once in onCreate and
     * used by onLoad to choose the request.
     */
    private String artistID;
    /**
     * Cleared after a successful load and set again on reload; its negation is passed as the third
     * argument of setCurrentTracks when a section's play button starts playback.
     */
    private boolean canLoadMore = true;

    public static final String KEY_ARTIST_ID = "artist_id";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment draws no toolbar of its own, so the title, the toolbar and its bottom
        // stroke are all hidden.
        getToolbarTitle().setVisibility(View.GONE);
        getToolbar().setVisibility(View.GONE);
        toolbarStroke.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null both when no arguments were passed and when the key is absent, and either case
        // makes onLoad request the general catalog.
        artistID = getArguments() != null ? getArguments().getString(KEY_ARTIST_ID) : null;
    }

    @Override
    public void bindStatusbar() {
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    protected int getToolbarHeight() {
        return 0;
    }

    /**
     * Returns a display name for the playlist's owner, or null when no loaded profile matches. A
     * non-zero origOwnerId takes priority over ownerId. A negative id yields the profile's single
     * name field, a positive one the first and last name joined by a space; for example ownerId 5
     * with origOwnerId -10 looks up -10 and returns that profile's name.
     */
    public String findOwner(Playlist playlist) {
        int id = playlist.ownerId;
        if (playlist.origOwnerId != 0) id = playlist.origOwnerId;
        for (UserProfile profile : profiles) {
            if (profile.userId == id) {
                if (id < 0) return profile.name;
                return profile.firstName + " " + profile.lastName;
            }
        }
        return null;
    }

    @Override
    public void consumeStatusBar(int height) {
        // Without an artist ID the base class handles the status bar height; with one, only the
        // height value is stored through setStatusbarHeight.
        if (getArguments() == null || getArguments().getString(KEY_ARTIST_ID) == null)
            super.consumeStatusBar(height);
        else setStatusbarHeight(height);
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new CatalogAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onReload() {
        // Only the flag is reset here; the lists themselves are replaced when the next load
        // succeeds.
        canLoadMore = true;
    }

    @Override
    protected void onLoad() {
        // Loading is flagged before the request starts, and both callbacks end by posting either
        // onLoaded or onError.
        setLoading(true);
        // The artist request and the general request share the same result handling; only the
        // AudioGetCatalog constructor differs.
        if (artistID != null) {
            new AudioGetCatalog(artistID, false).exec(new ApiCallback<AudioGetCatalog.Result>() {
                @Override
                public void onSuccess(AudioGetCatalog.Result result) {
                    // Items and profiles are replaced, not appended, so a repeated success never
                    // duplicates entries.
                    // The callback may run off the UI thread, so list changes are made and
                    // announced through the handler.
                    getHandler().post(() -> {
                        // Clearing the flag here means play buttons bound after this load pass
                        // true as the third argument of setCurrentTracks.
                        canLoadMore = false;
                        profiles.clear();
                        list.clear();
                        list.addAll(result.items);
                        profiles.addAll(result.profiles);
                        CatalogFragment.this.onLoaded();
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    // Failures are only logged and reported through onError; the previously loaded
                    // lists stay as they were.
                    e.printStackTrace();
                    getHandler().post(CatalogFragment.this::onError);
                }
            });
        } else new AudioGetCatalog().exec(new ApiCallback<AudioGetCatalog.Result>() {
            @Override
            public void onSuccess(AudioGetCatalog.Result result) {
                // Same handling as the artist branch: lists are replaced on the handler and the
                // screen is told the load finished.
                getHandler().post(() -> {
                    canLoadMore = false;
                    profiles.clear();
                    list.clear();
                    list.addAll(result.items);
                    profiles.addAll(result.profiles);
                    CatalogFragment.this.onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(CatalogFragment.this::onError);
            }
        });
    }

    /**
     * Top-level adapter with one row per CatalogItem. getItemViewType maps section types to holder
     * codes, onCreateViewHolder builds a holder from the code, and onBindViewHolder casts the
     * holder by item type, so the three must agree or binding throws a ClassCastException.
     */
    public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Shared pools let the nested lists of every section reuse each other's item holders.
         * Playlist rows and track rows keep separate pools because PlaylistsAdapter and
         * AudiosAdapter create different holder classes.
         */
        private RecyclerView.RecycledViewPool pool_playlists = new RecyclerView.RecycledViewPool();
        private RecyclerView.RecycledViewPool pool_audios = new RecyclerView.RecycledViewPool();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Code 1 gets the newer special layout, code 6 the artist layout, and every other
            // code, including 4 and 5 from UNKNOWN and SUGGESTIONS, gets the generic
            // title-plus-list block.
            switch (viewType) {
                case 1:
                    return new NewSpecialCatalogItemHolder(parent);
                case 2:
                    return new GenericCatalogItemHolder(parent);
                case 6:
                    return new SpecialCatalogItemHolder(parent);
                default:
                    return new GenericCatalogItemHolder(parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // UNKNOWN and SUGGESTIONS items have no case below, so their generic holders are left
            // as created, with no title or nested list set.
            CatalogItem item = list.get(position);
            switch (item.type) {
                case PLAYLISTS:
                    GenericCatalogItemHolder holder1 = (GenericCatalogItemHolder) holder;
                    holder1.title.setText(item.title);
                    List<Playlist> playlists = item.playlists;
                    // A fresh layout manager and adapter are made on each bind, so a recycled row
                    // always shows the lists of the item now at this position.
                    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                    llm.setOrientation(RecyclerView.HORIZONTAL);
                    holder1.rv.setLayoutManager(llm);
                    holder1.rv.setAdapter(new PlaylistsAdapter(playlists));
                    holder1.rv.setRecycledViewPool(pool_playlists);
                    break;
                case AUDIOS_LIST:
                    GenericCatalogItemHolder holder2 = (GenericCatalogItemHolder) holder;
                    holder2.title.setText(item.title);
                    List<MusicTrack> audios = item.audios;
                    LinearLayoutManager llm2 = new LinearLayoutManager(getActivity());
                    llm2.setOrientation(RecyclerView.VERTICAL);
                    holder2.rv.setLayoutManager(llm2);
                    // Both track sections use AudiosAdapter and share pool_audios; only the layout
                    // manager differs.
                    holder2.rv.setAdapter(new AudiosAdapter(audios));
                    holder2.rv.setRecycledViewPool(pool_audios);
                    break;
                case AUDIOS:
                    GenericCatalogItemHolder holder3 = (GenericCatalogItemHolder) holder;
                    holder3.title.setText(item.title);
                    List<MusicTrack> audios2 = item.audios;
                    // Three spans with horizontal orientation give three rows that fill column by
                    // column and scroll sideways; for example seven tracks form columns of 3, 3
                    // and 1.
                    RecyclerView.LayoutManager llm3 = new GridLayoutManager(getActivity(), 3);
                    ((GridLayoutManager) llm3).setOrientation(RecyclerView.HORIZONTAL);
                    holder3.rv.setLayoutManager(llm3);
                    holder3.rv.setAdapter(new AudiosAdapter(audios2));
                    holder3.rv.setRecycledViewPool(pool_audios);
                    break;
                case AUDIOS_SPECIAL:
                    NewSpecialCatalogItemHolder holder4 = (NewSpecialCatalogItemHolder) holder;
                    holder4.title.setText(item.title);
                    holder4.author.setText(item.subtitle);
                    // The cover of the first track stands for the whole section, so this case
                    // expects item.audios to contain at least one track.
                    if (item.audios.get(0).cover != null) {
                        // The same wrapped URL feeds the sharp cover and the blurred header image.
                        String data = AudioCacheServer.wrapCoverUrl(item.audios.get(0).cover);
                        holder4.cover.setController(PlayerUtils.getController(data, file -> {
                        }));
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(data))
                                .setPostprocessor(new NativeBlurPostprocessor(25, 4, 4)).build();
                        holder4.headCover.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build());
                    } else {
                        // Both images are cleared when there is no cover, so a recycled holder
                        // never keeps the previous section's pictures.
                        holder4.cover.setController(null);
                        holder4.headCover.setController(null);
                    }
                    // The listener closes over this item, and it is set again on every bind so a
                    // recycled button acts on the current section.
                    holder4.play.setOnClickListener((v) -> {
                        MusicTrack audio = item.audios.get(0);
                        if (PlayerController.isCurrent(audio)) {
                            // When the first track is already current, only the state toggles:
                            // PLAYING becomes PAUSED and any other state becomes PLAYING.
                            PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                        } else {
                            // A track with an empty URL is refused with a toast unless
                            // FMUtils.couldBypass accepts it; otherwise the whole section is
                            // queued starting at index 0.
                            if (audio.url.isEmpty() && !FMUtils.couldBypass(audio))
                                Toast.makeText(getActivity(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                            else PlayerController.setCurrentTracks(item.audios, 0, !canLoadMore);
                        }
                    });
                    break;
                case ARTIST:
                    SpecialCatalogItemHolder holder5 = (SpecialCatalogItemHolder) holder;
                    // Artist rows take their title from the artist name and their subtitle from
                    // the formatted track count in item.count.
                    holder5.title.setText(item.artist.name);
                    holder5.author.setText(SVApp.instance.getResources().getString(R.string.music_trackcount, item.count));
                    if (item.artist.cover != null) {
                        // Same cover handling as the special tracks section, using the artist
                        // cover instead of the first track's.
                        String data = AudioCacheServer.wrapCoverUrl(item.artist.cover);
                        holder5.cover.setController(PlayerUtils.getController(data, file -> {
                        }));
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(data))
                                .setPostprocessor(new NativeBlurPostprocessor(25, 4, 4)).build();
                        holder5.headCover.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build());
                    } else {
                        holder5.cover.setController(null);
                        holder5.headCover.setController(null);
                    }
                    holder5.play.setOnClickListener((v) -> {
                        // Like the tracks section, this button plays from the first entry of
                        // item.audios, so an artist item needs at least one track.
                        MusicTrack audio = item.audios.get(0);
                        if (PlayerController.isCurrent(audio)) {
                            PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                        } else {
                            if (audio.url.isEmpty() && !FMUtils.couldBypass(audio))
                                Toast.makeText(getActivity(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                            else PlayerController.setCurrentTracks(item.audios, 0, !canLoadMore);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The base result is discarded; the row type comes only from the item type below.
            super.getItemViewType(position);
            CatalogItem item = list.get(position);
            switch (item.type) {
                case PLAYLISTS:
                    // Playlist rows and both track row types share code 2, which is why they all
                    // bind through GenericCatalogItemHolder.
                    return 2;
                case AUDIOS_LIST:
                case AUDIOS:
                    return 2;
                case UNKNOWN:
                    return 4;
                case ARTIST:
                    return 6;
                case AUDIOS_SPECIAL:
                    return 1;
                case SUGGESTIONS:
                    return 5;
                default:
                    return 4;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        private class GenericCatalogItemHolder extends RecyclerView.ViewHolder {
            TextView title = itemView.findViewById(R.id.dynblock_title);
            RecyclerView rv = itemView.findViewById(R.id.dynblock_rv);

            private GenericCatalogItemHolder(ViewGroup p) {
                super(LayoutInflater.from(SVApp.instance).inflate(R.layout.dynamic_content_block, p, false));
            }

        }

        private class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistHolder> {
            /**
             * The list of playlists from one catalog section, held by reference and read on each
             * bind.
             */
            List<Playlist> playlists;

            private PlaylistsAdapter(List<Playlist> playlists) {
                this.playlists = playlists;
            }

            @NonNull
            @Override
            public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new PlaylistHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(@NonNull PlaylistHolder holder, int i) {
                Playlist playlist = playlists.get(i);
                // The playlist is kept on the holder so its click listener, created once, opens
                // the playlist bound at click time.
                holder.playlist = playlist;
                // Covers go through AudioCacheServer.wrapCoverUrl; a missing cover clears the
                // controller so a recycled holder drops its old image.
                if (playlist.cover != null)
                    holder.cover.setImageURI(AudioCacheServer.wrapCoverUrl(playlist.cover));
                else holder.cover.setController(null);
                holder.title.setText(playlist.title);
                // An empty mainArtist falls back to the owner name from findOwner, which is null
                // when no profile matches; mainArtist itself is expected to be non-null because
                // equals is called on it.
                if (!playlist.mainArtist.equals("")) holder.subtitle.setText(playlist.mainArtist);
                else holder.subtitle.setText(findOwner(playlist));
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }

            private class PlaylistHolder extends RecyclerView.ViewHolder {
                private SimpleDraweeView cover = itemView.findViewById(R.id.playlist_cover);
                private TextView title = itemView.findViewById(R.id.playlist_title);
                private TextView subtitle = itemView.findViewById(R.id.playlist_subtitle);
                private Playlist playlist;

                private PlaylistHolder(ViewGroup p) {
                    super(LayoutInflater.from(p.getContext()).inflate(R.layout.playlist_item_slim, p, false));
                    // The playlist is read at click time from the one stored at bind, so a
                    // recycled holder opens the playlist it is bound to now.
                    itemView.setOnClickListener(v ->
                            ((ContainerActivity) Objects.requireNonNull(getActivity())).navigate(PlaylistFragment.create(playlist)));
                }
            }
        }

        private class SpecialCatalogItemHolder extends RecyclerView.ViewHolder {
            TextView title = itemView.findViewById(R.id.playlist_title),
                    author = itemView.findViewById(R.id.playlist_artist);
            SimpleDraweeView cover = itemView.findViewById(R.id.playlist_cover), headCover = itemView.findViewById(R.id.playlist_head_cover);
            AppCompatButton play = itemView.findViewById(R.id.play_all);

            private SpecialCatalogItemHolder(ViewGroup p) {
                super(LayoutInflater.from(SVApp.instance).inflate(R.layout.music_catalog_special, p, false));
            }

        }

        private class NewSpecialCatalogItemHolder extends RecyclerView.ViewHolder {
            TextView title = itemView.findViewById(R.id.playlist_title),
                    author = itemView.findViewById(R.id.playlist_artist);
            SimpleDraweeView cover = itemView.findViewById(R.id.playlist_cover), headCover = itemView.findViewById(R.id.playlist_head_cover);
            AppCompatButton play = itemView.findViewById(R.id.play_all);

            private NewSpecialCatalogItemHolder(ViewGroup p) {
                super(LayoutInflater.from(SVApp.instance).inflate(R.layout.music_catalog_special_v2, p, false));
                // Tints the start compound drawable of the play button with the theme color; index
                // 0 of getCompoundDrawablesRelative is the start side, so the layout is expected
                // to set one.
                play.getCompoundDrawablesRelative()[0].setColorFilter(SVApp.getThemeColor(R.attr.lightPlayerTitle), PorterDuff.Mode.SRC_IN);
            }

        }

        private class AudiosAdapter extends RecyclerView.Adapter {
            /**
             * Tracks of one section, shared by reference with every holder bound here through
             * boundTracks.
             */
            private List<MusicTrack> tracks;

            private AudiosAdapter(List<MusicTrack> tracks) {
                this.tracks = tracks;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new MusicItemHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vholder, int position) {
                MusicItemHolder holder = (MusicItemHolder) vholder;
                MusicTrack track = tracks.get(position);
                // The click listeners read this list at click time, so they always queue the list
                // the holder is currently bound to.
                holder.boundTracks = tracks;
                holder.title.setText(track.title);
                holder.artist.setText(track.artist);
                // Unlike the playlist and section covers, the track cover URI is passed to the
                // view unwrapped.
                if (track.cover != null) holder.img.setImageURI(track.cover);
                else holder.img.setController(null);
                // The downloaded marker follows each track's cached flag, overriding the GONE set
                // in the holder constructor.
                holder.cached.setVisibility(track.cached ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }

            @Override
            public long getItemId(int position) {
                // Row ids are the track ids rather than positions.
                return tracks.get(position).id;
            }

            private class MusicItemHolder extends RecyclerView.ViewHolder {
                TextView title = itemView.findViewById(R.id.track_name);
                TextView artist = itemView.findViewById(R.id.track_artist);
                SimpleDraweeView img = itemView.findViewById(R.id.audio_image);
                ImageView cached = itemView.findViewById(R.id.iv_audio_card_download);
                List<MusicTrack> boundTracks;

                private MusicItemHolder(@NonNull ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card_slim, parent, false));

                    itemView.setOnClickListener((v) -> {
                        // The position is read when the click happens, not when the listener is
                        // made, so recycled holders pick the right track.
                        MusicTrack audio = boundTracks.get(getAdapterPosition());
                        // The current track only toggles between playing and paused; any other
                        // track is checked for a usable URL first.
                        if (PlayerController.isCurrent(audio)) {
                            PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                        } else {
                            // Playable tracks replace the queue with this section's list, starting
                            // at the tapped position.
                            if (audio.url.isEmpty() && !FMUtils.couldBypass(audio))
                                Toast.makeText(v.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                            else PlayerController.setCurrentTracks(boundTracks, getAdapterPosition(), true);
                        }
                    });

                    // The more button opens MusicCardSheet for the track at the holder's current
                    // position, shown with the fragment's manager.
                    itemView.findViewById(R.id.iv_audio_more).setOnClickListener(view ->
                            MusicCardSheet.create(boundTracks.get(getAdapterPosition())).show(CatalogFragment.this.getFragmentManager()));

                    // Hidden by default; onBindViewHolder shows it for cached tracks.
                    cached.setVisibility(View.GONE);
                }

            }
        }
    }
}
