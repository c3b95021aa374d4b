/*
 * Shows the player's current queue as a scrolling list and keeps it in step with PlayerController.
 * The fragment registers as a player listener in onCreate and unregisters in onDestroy. Of the
 * callbacks, only onTrackListChanged acts: it refreshes the list on the UI handler and scrolls to
 * the playing track. The adapter keeps no copy of the tracks, because binding and item count both
 * read PlayerController.getCurrentTracks() on every call. Tapping a row toggles playback or
 * restarts the queue from that row, and the row's more button opens a track sheet.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.recycler.ChatLinearLayoutManager;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class CurrentPlaylistFragment extends Fragment implements PlayerController.PlayerListener {
    private RecyclerView.Adapter adapter;
    private RecyclerView rv;
    /**
     * Kept as a field so scrollToCurrent can drive scrolling on the same manager the recycler
     * uses.
     */
    private LinearLayoutManager llm;

    public CurrentPlaylistFragment() {
    }

    @Override
    public void onStateChanged(PlayerController.PlayerState playerState) {

    }

    @Override
    public void onTrackChanged(MusicTrack track) {

    }

    @Override
    public void onTrackListChanged(List<MusicTrack> tracks) {
        // Registration happens in onCreate, before onCreateView builds the adapter, so a list
        // change can arrive while adapter is still null; the check skips the refresh in that
        // window.
        ViewUtils.uiHandler.post(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                scrollToCurrent();
                rv.requestLayout();
            }
        });
    }

    @Override
    public void onTrackAdded() {

    }

    @Override
    public void onProgress(long l) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.current_playlist_fragment, container, false);
        rv = view.findViewById(R.id.current_playing_recycler);
        rv.setLayoutManager(llm = new LinearLayoutManager(getContext()));
        rv.setHasFixedSize(true);
        adapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new MusicItemHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MusicItemHolder holder1 = (MusicItemHolder) holder;
                // Indexes straight into the shared queue, so position and getItemCount agree only
                // if every change to that list is followed by a notify call.
                MusicTrack track = PlayerController.getCurrentTracks().get(position);
                holder1.title.setText(track.title);
                holder1.artist.setText(track.artist);
                if (track.cover != null)
                    holder1.img.setImageURI(track.cover);
                else holder1.img.setController(null);
                holder1.cached.setVisibility(track.cached ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemCount() {
                return PlayerController.getCurrentTracks().size();
            }
        };
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerController.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerController.unregisterListener(this);
    }

    /**
     * Finds the playing track by matching ownerId and id rather than object identity. For example,
     * with three queued tracks where the third has the current ids, pos becomes 2. If nothing
     * matches, pos stays -1 and no scroll happens.
     */
    public void scrollToCurrent() {
        if (PlayerController.getCurrentTrack() != null) {
            int pos = -1;
            List<MusicTrack> tracks = PlayerController.getCurrentTracks();
            MusicTrack track = PlayerController.getCurrentTrack();
            for (int i = 0; i < tracks.size(); i++) {
                MusicTrack t = tracks.get(i);
                if (t.ownerId == track.ownerId && t.id == track.id) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1)
                return;
            // With an activity available, the view smooth-scrolls using an offset of 0. Without
            // one, a smooth scroller cannot be built, so it jumps instantly.
            if (getActivity() != null) {
                ChatLinearLayoutManager.OffsetSmoothScroller smoothScroller = new ChatLinearLayoutManager.OffsetSmoothScroller(getActivity(), 0);
                smoothScroller.setTargetPosition(pos);
                llm.startSmoothScroll(smoothScroller);
            } else
                llm.scrollToPosition(pos);
        }
    }

    public class MusicItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        SimpleDraweeView img;
        ImageView cached;

        MusicTrack getTrack(int pos) {
            return PlayerController.getCurrentTracks().get(pos);
        }

        MusicItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card, parent, false));
            title = itemView.findViewById(R.id.track_name);
            artist = itemView.findViewById(R.id.track_artist);
            img = itemView.findViewById(R.id.audio_image);
            cached = itemView.findViewById(R.id.iv_audio_card_download);
            itemView.setOnClickListener(view -> {
                // getAdapterPosition() returns -1 while a layout is pending, and the clamp then
                // falls back to the first track instead of failing on index -1.
                MusicTrack track = getTrack(Math.max(0, getAdapterPosition()));
                // If the tapped track is already current, the click flips PLAYING to PAUSED, and
                // any other state goes to PLAYING. Otherwise, an empty url that FMUtils cannot
                // bypass only shows a toast. In every remaining case, the same queue is handed
                // back to the controller starting at this row.
                if (PlayerController.isCurrent(track))
                    PlayerController.setCurrentState(
                            PlayerController.getCurrentState().equals(
                                    PlayerController.PlayerState.PLAYING) ?
                                    PlayerController.PlayerState.PAUSED :
                                    PlayerController.PlayerState.PLAYING);
                else if (track.url.isEmpty() && !FMUtils.couldBypass(track))
                    Toast.makeText(view.getContext(), R.string.audio_empty_url, Toast.LENGTH_SHORT).show();
                else PlayerController.setCurrentTracks(PlayerController.getCurrentTracks(),
                        Math.max(0, getAdapterPosition()), !PlayerController.canLoadMore());
            });
            // The holder is an inner class, so getFragmentManager() here is the enclosing
            // fragment's manager.
            itemView.findViewById(R.id.iv_audio_more).setOnClickListener(view ->
                    MusicCardSheet.create(getTrack(Math.max(0, getAdapterPosition())))
                            .show(getFragmentManager()));
            // Hidden by default; onBindViewHolder then shows it per track from track.cached.
            cached.setVisibility(View.GONE);
        }
    }
}
