/*
 * Renders a vertical list of sections, each a title above a nested RecyclerView whose content
 * depends on the section's type: a horizontal strip of playlists or a vertical list of tracks.
 * Every bind builds a fresh child adapter and layout manager over the section's own list. Child
 * rows keep a reference to that list so their click handlers can find the tapped item by adapter
 * position. Tapping a track toggles the player, starts playback from that row, or shows a toast;
 * tapping a playlist asks the hosting activity to show its fragment. Two shared view pools let
 * nested lists of the same kind reuse rows.
 */
package ru.quavorio.sovalite.core.audio;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.MainActivity2;

import unnamed.AdLoader;
import unnamed.Audio;
import unnamed.AudioItem;
import unnamed.CoverUrlResolver;
import unnamed.Playlist;
import unnamed.PlaylistFragment;
import unnamed.TrackActionSheet;

public class AudioSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AudioItem> sections;
    private MainActivity2 activity;
    private FragmentManager fragmentManager;

    /**
     * Rows from every track list share this pool and rows from every playlist strip share the
     * other. They must stay apart because both child adapters report the default view type. One
     * mixed pool could then hand a playlist holder to the track adapter, whose bind casts it to
     * AudioViewHolder and would fail.
     */
    private RecyclerView.RecycledViewPool audioViewPool = new RecyclerView.RecycledViewPool();
    private RecyclerView.RecycledViewPool playlistViewPool = new RecyclerView.RecycledViewPool();

    public AudioSectionAdapter(List<AudioItem> audioItems, MainActivity2 activity, FragmentManager fragmentManager) {
        sections = audioItems;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType is ignored: every section, whatever its type, gets the same holder with a
        // title and a nested list.
        return new SectionViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AudioItem item = sections.get(position);
        SectionViewHolder sectionHolder = (SectionViewHolder) holder;
        sectionHolder.title.setText(item.title);
        switch (item.type) {
            case PLAYLISTS:
                List<Playlist> items = item.playlists;
                // PLAYLISTS and AUDIOS_LIST share a view type, so a holder that last showed a
                // horizontal playlist strip can be rebound here as a track list. Setting a new
                // layout manager, adapter and pool on each bind keeps the orientation and row kind
                // matched to the current section.
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                sectionHolder.list.setLayoutManager(layoutManager);
                sectionHolder.list.setAdapter(new PlaylistListAdapter(items));
                // Tying the nested list to the playlist pool means its rows are reused only by
                // other playlist strips, never by track lists.
                sectionHolder.list.setRecycledViewPool(playlistViewPool);
                break;
            case AUDIOS_LIST:
                List<Audio> tracks = item.audios;
                LinearLayoutManager tracksLayoutManager = new LinearLayoutManager(activity);
                tracksLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                sectionHolder.list.setLayoutManager(tracksLayoutManager);
                sectionHolder.list.setAdapter(new AudioListAdapter(tracks, fragmentManager));
                sectionHolder.list.setRecycledViewPool(audioViewPool);
                break;
            case AUDIOS_SPECIAL:

                break;
            case SUGGESTIONS:
                // Suggestion sections are hidden by collapsing the whole row, title included.
                sectionHolder.itemView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value from the super call is discarded. PLAYLISTS and AUDIOS_LIST share type 2, so
        // their holders are interchangeable and the bind must reset the nested list each time.
        // SUGGESTIONS has its own type, so rows collapsed to GONE are reused only for other
        // suggestion positions.
        super.getItemViewType(position);
        AudioItem item = sections.get(position);
        switch (item.type) {
            case PLAYLISTS:
            case AUDIOS_LIST:
                return 2;
            case SUGGESTIONS:
                return 5;
            case AUDIOS_SPECIAL:
                return 1;
            default:
                return 4;
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RecyclerView list;

        SectionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(2131558523, parent, false));
            title = itemView.findViewById(2131362133);
            list = itemView.findViewById(2131362132);
        }
    }

    /**
     * Track list for one AUDIOS_LIST section; it holds the same list object as the section, so
     * changes to those Audio objects show up on the next bind.
     */
    private class AudioListAdapter extends RecyclerView.Adapter {
        List<Audio> audios;
        FragmentManager fragmentManager;

        AudioListAdapter(List<Audio> audios, FragmentManager fragmentManager) {
            this.audios = audios;
            this.fragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AudioViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AudioViewHolder audioHolder = (AudioViewHolder) holder;
            Audio audio = audios.get(position);
            // Stored on every bind because a holder taken from the shared pool may last have
            // served another section's list. The click handlers must index into the list this row
            // now belongs to.
            audioHolder.boundAudios = audios;
            audioHolder.titleView.setText(audio.title);
            audioHolder.subtitleView.setText(audio.artist);
            // Clearing the controller when there is no thumbnail drops the previous track's image
            // request, so a recycled row does not keep its old cover.
            if (audio.thumbUrl != null) audioHolder.cover.setImageURI(audio.thumbUrl);
            else audioHolder.cover.setController(null);
            // The cache service sets extraFlag after saving a track's file locally, and this badge
            // shows that flag.
            audioHolder.badge.setVisibility(audio.extraFlag ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return audios.size();
        }

        @Override
        public long getItemId(int position) {
            return audios.get(position).audioId;
        }

        private class AudioViewHolder extends RecyclerView.ViewHolder {
            TextView titleView, subtitleView;
            ImageView badge, actionIcon;
            SimpleDraweeView cover;
            List<Audio> boundAudios;

            AudioViewHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(2131558448, parent, false));
                itemView.setOnClickListener(this::onItemClick);
                itemView.findViewById(2131362336).setOnClickListener(this::onMenuClick);

                titleView = itemView.findViewById(2131363013);
                subtitleView = itemView.findViewById(2131363012);
                cover = itemView.findViewById(2131361900);
                badge = itemView.findViewById(2131362334);
                actionIcon = itemView.findViewById(2131361901);
                // The badge starts hidden and is shown per row in onBindViewHolder.
                badge.setVisibility(View.GONE);
                // Both drawables come from PlayerArtwork, whose bitmaps must already have been
                // drawn by createBitmaps before any row is created.
                cover.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
                actionIcon.setImageDrawable(PlayerArtwork.buildPlayerStyle());
            }

            private void onItemClick(View v) {
                Audio audio = boundAudios.get(getAdapterPosition());
                // Tapping the track that is already current only toggles state: PLAYING becomes
                // PAUSED, and any other state becomes PLAYING.
                if (PlayerController.isCurrentTrack(audio))
                    PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
                else if (audio.url.isEmpty() && !AdLoader.isAdEligible(audio)) {
                    Toast.makeText(v.getContext(), 2131886172, Toast.LENGTH_SHORT).show();
                } else {
                    // Passes the whole bound list and the tapped index rather than the single
                    // track.
                    PlayerController.play(boundAudios, getAdapterPosition(), true);
                }
            }

            private void onMenuClick(View v) {
                Audio audio = boundAudios.get(getAdapterPosition());
                TrackActionSheet.newInstance(v.getContext(), audio).show();
            }
        }
    }

    private class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.PlaylistViewHolder> {
        List<Playlist> playlists;

        PlaylistListAdapter(List<Playlist> playlists) {
            this.playlists = playlists;
        }

        @NonNull
        @Override
        public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PlaylistViewHolder(parent);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
            Playlist playlist = playlists.get(position);
            // Kept per bind, as in the track adapter, so the click handler opens the playlist this
            // card currently shows.
            holder.boundPlaylists = playlists;
            if (playlist.photoUrl != null)
                holder.cover.setImageURI(CoverUrlResolver.resolveCoverUrl(playlist.photoUrl));
            else holder.cover.setController(null);
            holder.title.setText(playlist.title);
            holder.subtitle.setText(playlist.mainArtist);
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        private class PlaylistViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView cover;
            private TextView title, subtitle;
            private List<Playlist> boundPlaylists;

            PlaylistViewHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(2131558645, parent, false));
                itemView.setOnClickListener(this::onClick);
                cover = itemView.findViewById(2131362598);
                title = itemView.findViewById(2131362609);
                subtitle = itemView.findViewById(2131362608);
                // Playlist cards use the alternate placeholder bitmap, while track rows use the
                // main one.
                cover.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverAltDrawable());
            }

            private void onClick(View v) {
                // requireNonNull throws a NullPointerException here if the adapter was built
                // without an activity, rather than failing inside showFragment.
                Objects.requireNonNull(activity).showFragment(PlaylistFragment.newInstance(boundPlaylists.get(getAdapterPosition())));
            }
        }
    }
}
