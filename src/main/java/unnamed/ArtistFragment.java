/*
 * Shows an audio catalog page as a vertical list of sections: an artist's page when an artist id
 * is given, otherwise the general catalog. loadData runs an AudioCatalogRequest; its callback
 * refills the shared sections and profiles lists, then posts showContent or showError to the main
 * handler. SectionAdapter turns each section's type ordinal into a view type and binds either a
 * header card with a play button or a nested list of tracks or playlists. The fragment registers
 * with PlayerController in onCreate and unregisters in onDestroy, rebinding every row on player
 * events so the playing indicators follow playback.
 */
package unnamed;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class ArtistFragment extends RecyclerListFragment implements PlayerController.PlayerListener
{
    /**
     * Sections from the last successful response, in display order. SectionAdapter indexes this
     * list directly, so adapter position N binds sections.get(N). Each success clears and refills
     * it; a failure leaves the previous sections in place.
     */
    private List<AudioItem> sections = new ArrayList<>();
    /**
     * Profiles from the same response as sections. ownerName searches this list to name playlist
     * owners.
     */
    private List<UserProfile> profiles = new ArrayList<>();
    /**
     * Read from the arguments in onCreate, so loadData must run after onCreate. A null value
     * selects the catalog request and makes setTopPadding apply the base padding.
     */
    private String artistId = null;
    /**
     * True until a response arrives, and set back to true by onBeforeReload. The section play
     * buttons pass its negation as the third argument of PlayerController.play.
     */
    private boolean catalogLoading = true;

    /**
     * The id travels in the arguments under "artist_id". A null id makes loadData use the
     * no-argument AudioCatalogRequest.
     */
    public static ArtistFragment newInstance(String artistId)
    {
        ArtistFragment fragment = new ArtistFragment();
        Bundle args = new Bundle();
        args.putString("artist_id", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Title and toolbar stay hidden on this page. The content view starts hidden, and loadData
        // later posts showContent or showError.
        getTitleView().setVisibility(View.GONE);
        getToolbar().setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state)
    {
        // A full rebind is needed because onBindViewHolder builds a new nested adapter for each
        // row, and that adapter reads PlayerController again to place the playing indicator.
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onTrackChanged(Audio track)
    {
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the fragment has no arguments, artistId stays null and the page loads the catalog.
        artistId = getArguments() != null ? getArguments().getString("artist_id") : null;
        // Paired with removeListener in onDestroy, so the fragment gets player events for its
        // whole lifetime.
        PlayerController.addListener(this);
    }

    /**
     * Returns a playlist owner's display name for bindPlaylist. A nonzero originalOwnerId takes
     * precedence over ownerId. Example: ownerId 5 and originalOwnerId -7 search for -7, and a
     * matching profile yields p.name. Returns null when no profile matches, and that null becomes
     * the subtitle.
     */
    public String ownerName(Playlist item)
    {
        int id = item.ownerId;
        if (item.originalOwnerId != 0) id = item.originalOwnerId;
        for (UserProfile p : profiles)
        {
            if (p.id == id)
            {
                // Negative ids carry a single name instead of first and last names
                if (id < 0)
                    return p.name;
                else return p.firstName + " " + p.lastName;
            }
        }
        return null;
    }

    @Override
    public void setTopPadding(int padding)
    {
        // Only the catalog page (no artist id) keeps the base padding. An artist page only stores
        // it (setTopPaddingSilently).
        if (getArguments() == null || getArguments().getString("artist_id") == null)
            super.setTopPadding(padding);
        else
            setTopPaddingSilently(padding);
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        return new SectionAdapter();
    }

    @Override
    protected int getActionBarHeight()
    {
        // Reports no action bar height, which matches the toolbar hidden in onViewCreated.
        return 0;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        PlayerController.removeListener(this);
    }

    @Override
    public boolean isSwipeRefreshEnabled()
    {
        return true;
    }

    @Override
    protected boolean shouldShowLoading()
    {
        return false;
    }

    @Override
    protected void onBeforeReload()
    {
        // Resets the flag so that section play buttons pass false to PlayerController.play until
        // the new response arrives.
        catalogLoading = true;
    }

    @Override
    protected void loadData()
    {
        // Both branches use the same callbacks and differ only in how the request is built. The
        // lists are filled inside the callback before showContent is posted to the main handler.
        // Errors are printed, and showError is posted without touching the lists.
        setLoading(true);

        if (artistId != null)
            new AudioCatalogRequest(artistId, false).exec(new ApiCallback<AudioCatalogRequest.SearchResponse>()
            {
                @Override
                public void onSuccess(AudioCatalogRequest.SearchResponse result)
                {
                    catalogLoading = false;
                    profiles.clear();
                    sections.clear();
                    sections.addAll(result.sections);
                    profiles.addAll(result.profiles);
                    getMainHandler().post(ArtistFragment.this::showContent);
                }

                @Override
                public void onFailed(Exception err)
                {
                    err.printStackTrace();
                    getMainHandler().post(ArtistFragment.this::showError);
                }
            });
        else
            new AudioCatalogRequest().exec(new ApiCallback<AudioCatalogRequest.SearchResponse>()
            {
                @Override
                public void onSuccess(AudioCatalogRequest.SearchResponse result)
                {
                    catalogLoading = false;
                    profiles.clear();
                    sections.clear();
                    sections.addAll(result.sections);
                    profiles.addAll(result.profiles);
                    getMainHandler().post(ArtistFragment.this::showContent);
                }

                @Override
                public void onFailed(Exception err)
                {
                    err.printStackTrace();
                    getMainHandler().post(ArtistFragment.this::showError);
                }
            });
    }

    /**
     * One row per section. getItemViewType returns the section type's ordinal, and
     * onCreateViewHolder maps it back through values(). AUDIOS_SPECIAL and ARTIST get their own
     * holders; every other type shares SectionListHolder with a title and a nested RecyclerView.
     */
    public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            switch (AudioItem.SectionType.values()[viewType])
            {
                case AUDIOS_SPECIAL:
                    return new AudiosSpecialHolder(parent);

                case ARTIST:
                    return new ArtistHolder(parent);

                default:
                    return new SectionListHolder(parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            AudioItem item = sections.get(position);
            switch (item.type)
            {
                case AUDIOS_LIST:
                {
                    SectionListHolder sectionHolder = (SectionListHolder) holder;
                    sectionHolder.title.setText(item.title);
                    List<Audio> items = item.audios;
                    // AUDIOS_LIST stacks its tracks vertically. Each bind installs a fresh layout
                    // manager and adapter, because the holder may have shown a different section
                    // type before.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    sectionHolder.list.setLayoutManager(layoutManager);
                    sectionHolder.list.setAdapter(new AudioListAdapter(items));
                    break;
                }

                case PLAYLISTS:
                {
                    SectionListHolder sectionHolder = (SectionListHolder) holder;
                    sectionHolder.title.setText(item.title);
                    List<Playlist> items = item.playlists;
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    // PLAYLISTS scroll as a single horizontal row of playlist cards.
                    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    sectionHolder.list.setLayoutManager(layoutManager);
                    sectionHolder.list.setAdapter(new PlaylistAdapter(items));
                    break;
                }

                case TOP_AUDIOS:
                case AUDIOS:
                {
                    SectionListHolder sectionHolder = (SectionListHolder) holder;
                    sectionHolder.title.setText(item.title);
                    List<Audio> items = item.audios;
                    // A horizontal grid with 3 spans fills columns of three tracks each. For
                    // example, 7 tracks form 3 columns holding 3, 3 and 1. The variable is typed
                    // as LinearLayoutManager because GridLayoutManager extends it.
                    LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
                    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    sectionHolder.list.setLayoutManager(layoutManager);
                    sectionHolder.list.setAdapter(new AudioListAdapter(items));
                    break;
                }

                case AUDIOS_SPECIAL:
                {
                    AudiosSpecialHolder specialHolder = (AudiosSpecialHolder) holder;
                    specialHolder.title.setText(item.title);
                    specialHolder.subtitle.setText(item.subtitle);
                    // The section must hold at least one track, because its first track supplies
                    // the artwork. The cover loads through ImagePrefetch; the background is a
                    // separate Fresco request with a blur postprocessor. A null thumbnail clears
                    // both controllers so a recycled holder doesn't keep the previous images.
                    if (item.audios.get(0).thumbUrl != null)
                    {
                        String url = CoverUrlResolver.resolveCoverUrl(item.audios.get(0).thumbUrl);
                        specialHolder.cover.setController(ImagePrefetch.prefetchFile(url, SectionAdapter::onCoverFileLoaded));
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setPostprocessor(new BitmapBlurProcessor(25, 4, 4)).build();
                        specialHolder.background.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).build());
                    }
                    else
                    {
                        specialHolder.cover.setController(null);
                        specialHolder.background.setController(null);
                    }
                    // The listener captures this row's item, so a recycled holder gets a new
                    // listener on each bind.
                    specialHolder.playButton.setOnClickListener(view -> onPlayAllClick(item, view));
                    break;
                }

                case ARTIST:
                {
                    ArtistHolder artistHolder = (ArtistHolder) holder;
                    artistHolder.title.setText(item.artist.name);
                    // The subtitle formats the section's count into a string resource.
                    artistHolder.subtitle.setText(SVApp.instance.getResources().getString(2131886611, item.count));
                    // Same artwork handling as AUDIOS_SPECIAL, but the image comes from the
                    // artist's photo. The play button still uses the section's audios.
                    if (item.artist.photo != null)
                    {
                        String url = CoverUrlResolver.resolveCoverUrl(item.artist.photo);
                        artistHolder.cover.setController(ImagePrefetch.prefetchFile(url, SectionAdapter::onCoverFileReady));
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setPostprocessor(new BitmapBlurProcessor(25, 4, 4)).build();
                        artistHolder.background.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).build());
                    }
                    else
                    {
                        artistHolder.cover.setController(null);
                        artistHolder.background.setController(null);
                    }
                    artistHolder.playButton.setOnClickListener(view -> onArtistPlayClick(item, view));
                    break;
                }
            }
        }

        /**
         * Only the section's first track is checked. If that track is current, the button toggles
         * PLAYING and PAUSED through broadcastState. A track with an empty url that AdLoader
         * rejects shows a toast. Otherwise the whole section plays from index 0. If another track
         * of the section is playing, a click restarts from the first track.
         */
        private void onPlayAllClick(AudioItem item, View v)
        {
            Audio newTrack = item.audios.get(0);
            if (PlayerController.isCurrentTrack(newTrack))
            {

                PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                        PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
            }
            else if (newTrack.url.isEmpty() && !AdLoader.isAdEligible(newTrack))
                Toast.makeText(getActivity(), 2131886172, Toast.LENGTH_SHORT).show();
            else PlayerController.play(item.audios, 0, !catalogLoading);
        }

        /**
         * Uses the same three-way decision as onPlayAllClick, applied to the artist section's
         * first track.
         */
        private void onArtistPlayClick(AudioItem item, View v)
        {
            Audio newTrack = item.audios.get(0);
            if (PlayerController.isCurrentTrack(newTrack))
            {

                PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                        PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
            }
            else if (newTrack.url.isEmpty() && !AdLoader.isAdEligible(newTrack))
                Toast.makeText(getActivity(), 2131886172, Toast.LENGTH_SHORT).show();
            else PlayerController.play(item.audios, 0, !catalogLoading);
        }

        private class ArtistHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            TextView subtitle;
            SimpleDraweeView cover;
            SimpleDraweeView background;
            AppCompatButton playButton;

            public ArtistHolder(ViewGroup parent)
            {
                super(LayoutInflater.from(SVApp.instance).inflate(2131558610, parent, false));
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                cover = itemView.findViewById(R.id.cover);
                background = itemView.findViewById(R.id.background);
                playButton = itemView.findViewById(R.id.button);
            }
        }

        private class AudiosSpecialHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            TextView subtitle;
            SimpleDraweeView cover;
            SimpleDraweeView background;
            AppCompatButton playButton;

            public AudiosSpecialHolder(ViewGroup parent)
            {
                super(LayoutInflater.from(SVApp.instance).inflate(2131558611, parent, false));
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                cover = itemView.findViewById(R.id.cover);
                background = itemView.findViewById(R.id.background);
                playButton = itemView.findViewById(R.id.button);
                // Tints the button's start drawable (relative index 0) with a theme color, so the
                // layout's button must carry a start drawable.
                playButton.getCompoundDrawablesRelative()[0].setColorFilter(SVApp.resolveColor(2130969098), PorterDuff.Mode.SRC_IN);
            }
        }

        private class SectionListHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            RecyclerView list;

            public SectionListHolder(ViewGroup parent)
            {
                // One layout serves every list-style section; the title and nested list are
                // rebound per type.
                super(LayoutInflater.from(SVApp.instance).inflate(2131558523, parent, false));
                title = itemView.findViewById(R.id.section_title);
                list = itemView.findViewById(R.id.list);
            }
        }

        @Override
        public long getItemId(int position)
        {
            // Ids equal positions, so they follow the row's position rather than the section's
            // content.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return sections.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Must stay in step with the values()[viewType] lookup in onCreateViewHolder.
            return sections.get(position).type.ordinal();
        }

        private static void onCoverFileReady(File cacheFile)
        {
        }

        private static void onCoverFileLoaded(File file)
        {
        }

        /**
         * Adapter for a nested track list. It keeps the section's own list reference, so clicks
         * play the same list the row displays.
         */
        private class AudioListAdapter extends RecyclerView.Adapter
        {
            List<Audio> audios;

            AudioListAdapter(List<Audio> audios)
            {
                this.audios = audios;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
            {
                return new AudioHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
            {
                AudioHolder audioHolder = (AudioHolder) holder;
                Audio track = audios.get(position);
                audioHolder.title.setText(track.title);
                audioHolder.artist.setText(track.artist);
                if (track.thumbUrl != null)
                    audioHolder.cover.setImageURI(track.thumbUrl);
                else audioHolder.cover.setController(null);
                // The explicit icon shows only when extraFlag is set.
                audioHolder.explicitIcon.setVisibility(track.extraFlag ? View.VISIBLE : View.GONE);

                // The indicator shows for the current track and is activated only while the state
                // is PLAYING, so a paused current track shows an inactive indicator.
                if (PlayerController.getCurrentTrack() != null && PlayerController.getCurrentTrack().isSameTrack(track))
                {
                    audioHolder.playingIndicator.setVisibility(View.VISIBLE);
                    audioHolder.playingIndicator.setActivated(PlayerController.getState() == PlayerController.PlayerState.PLAYING);
                }
                else audioHolder.playingIndicator.setVisibility(View.GONE);
            }

            @Override
            public int getItemCount()
            {
                return audios.size();
            }

            @Override
            public long getItemId(int position)
            {
                // Ids are the track's audioId.
                return audios.get(position).audioId;
            }

            private class AudioHolder extends RecyclerView.ViewHolder
            {
                TextView title;
                TextView artist;
                SimpleDraweeView cover;
                ImageView explicitIcon;
                ImageView playingIndicator;

                AudioHolder(ViewGroup parent)
                {
                    super(LayoutInflater.from(parent.getContext()).inflate(2131558448, parent, false));
                    // Handlers read getAdapterPosition at click time instead of capturing a
                    // position at bind time.
                    itemView.setOnClickListener(this::onItemClick);
                    itemView.findViewById(R.id.more).setOnClickListener(this::onItemMenuClick);
                    title = itemView.findViewById(R.id.track_title);
                    artist = itemView.findViewById(R.id.artist);
                    cover = itemView.findViewById(R.id.audio_cover);
                    explicitIcon = itemView.findViewById(R.id.explicit_icon);
                    explicitIcon.setVisibility(View.GONE);
                    playingIndicator = itemView.findViewById(R.id.playing_indicator);
                    // Placeholder and indicator drawables come from PlayerArtwork and are set once
                    // per holder.
                    cover.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
                    playingIndicator.setImageDrawable(PlayerArtwork.buildPlayerStyle());
                }

                private void onItemClick(View v)
                {
                    // If the clicked track is current, playback toggles. An empty url that isn't
                    // ad-eligible shows a toast. Otherwise the section's list plays from the
                    // clicked index, with true as the third argument.
                    Audio newTrack = audios.get(getAdapterPosition());
                    if (PlayerController.isCurrentTrack(newTrack))
                    {

                        PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                                PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                    }
                    else if (newTrack.url.isEmpty() && !AdLoader.isAdEligible(newTrack))
                        Toast.makeText(v.getContext(), 2131886172, Toast.LENGTH_SHORT).show();
                    else
                        PlayerController.play(audios, getAdapterPosition(), true);
                }

                private void onItemMenuClick(View v)
                {
                    Audio track = audios.get(getAdapterPosition());
                    // Opens the track action sheet for the clicked track.
                    TrackActionSheet.newInstance(getActivity(), track).show();
                }
            }
        }

        /**
         * Adapter for a horizontal playlist row. createHolder and bindPlaylist do the work behind
         * onCreateViewHolder and onBindViewHolder.
         */
        private class PlaylistAdapter extends RecyclerView.Adapter
        {
            List<Playlist> playlists;

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
            {
                bindPlaylist((PlaylistHolder) holder, position);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
            {
                return createHolder(parent, viewType);
            }

            PlaylistAdapter(List<Playlist> list)
            {
                playlists = list;
            }

            public PlaylistHolder createHolder(ViewGroup parent, int viewType)
            {
                return new PlaylistHolder(parent);
            }

            public void bindPlaylist(PlaylistHolder holder, int position)
            {
                Playlist playlist = playlists.get(position);
                // Cover URLs go through CoverUrlResolver before Fresco loads them. A null photoUrl
                // clears the controller so a recycled card drops the previous image.
                if (playlist.photoUrl != null)
                    holder.cover.setImageURI(CoverUrlResolver.resolveCoverUrl(playlist.photoUrl));
                else holder.cover.setController(null);
                holder.title.setText(playlist.title);
                // A non-empty mainArtist is the subtitle. An empty one falls back to ownerName,
                // which can return null.
                if (!playlist.mainArtist.equals(""))
                    holder.subtitle.setText(playlist.mainArtist);
                else holder.subtitle.setText(ownerName(playlist));
            }

            @Override
            public int getItemCount()
            {
                return playlists.size();
            }

            private class PlaylistHolder extends RecyclerView.ViewHolder
            {
                private SimpleDraweeView cover;
                private TextView title;
                private TextView subtitle;

                PlaylistHolder(ViewGroup parent)
                {
                    super(LayoutInflater.from(parent.getContext()).inflate(2131558645, parent, false));
                    itemView.setOnClickListener(this::onClick);
                    cover = itemView.findViewById(R.id.playlist_cover);
                    title = itemView.findViewById(R.id.playlist_title);
                    subtitle = itemView.findViewById(R.id.playlist_subtitle);
                }

                /**
                 * Opens the clicked playlist in MainActivity2. requireNonNull throws if the
                 * fragment is no longer attached to an activity.
                 */
                private void onClick(View v)
                {
                    ((MainActivity2) Objects.requireNonNull(getActivity())).showFragment(
                            PlaylistFragment.newInstance(playlists.get(getAdapterPosition())));
                }
            }
        }
    }
}
