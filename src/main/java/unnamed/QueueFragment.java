/*
 * Shows PlayerController's play queue as a list, marks the playing track and smooth-scrolls to it.
 * The fragment keeps its own copy of the queue: a snapshot taken in onCreate, replaced whenever
 * onPlaylistChanged fires. The adapter built in onCreateView binds from that copy. The listener is
 * added in onCreate and removed in onDestroy. A track change rebinds everything and scrolls, a
 * state change rebinds only the current row, and row clicks play or toggle tracks from the copy.
 */
package unnamed;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.view.recycler.ChatLinearLayoutManager;

public class QueueFragment extends androidx.fragment.app.Fragment implements PlayerController.PlayerListener {
    /**
     * Null until onCreateView, and scrollToCurrentTrack returns early while it is null.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Null until onCreateView, so the player callbacks check it before notifying.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The fragment's own copy of the player's playlist; every adapter binding and click reads from
     * it.
     */
    private List<Audio> queue = new ArrayList<>();

    @Override
    public void onTrackChanged(Audio track) {
        if (adapter != null) adapter.notifyDataSetChanged();
        scrollToCurrentTrack();
    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        // indexOf relies on Audio.equals, whereas scrollToCurrentTrack matches ownerId and
        // audioId. A result of -1 skips the update.
        int pos = queue.indexOf(PlayerController.getCurrentTrack());
        if (pos != -1 && adapter != null) adapter.notifyItemChanged(pos);
    }

    @Override
    public void onPlaylistChanged(List<Audio> newPlaylist) {
        // updateQueue touches the adapter and view, so it is posted to UiHelper.mainHandler.
        UiHelper.mainHandler.post(() -> updateQueue(newPlaylist));
    }

    private void updateQueue(List<Audio> newPlaylist) {
        // The copy keeps later changes to the player's list out of the adapter until the next
        // onPlaylistChanged.
        queue = new ArrayList<>(newPlaylist);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToCurrentTrack();
            // Before onCreateView has run, only the list is replaced and nothing is redrawn.
            if (getView() != null) getView().invalidate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131558489, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.queue_list);
        // Keeps the layout manager so scrollToCurrentTrack can start smooth scrolls on it.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new QueueHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                QueueHolder queueHolder = (QueueHolder) holder;
                Audio track = queue.get(position);
                queueHolder.title.setText(track.title);
                queueHolder.artist.setText(track.artist);
                if (track.thumbUrl != null) {
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(track.thumbUrl))
                            .setResizeOptions(ResizeOptions.forSquareSize(SVApp.dpToPx(48.0F))).build();
                    queueHolder.cover.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).build());
                } else queueHolder.cover.setController(null);
                queueHolder.explicitIcon.setVisibility(track.extraFlag ? View.VISIBLE : View.GONE);

                // The indicator shows for the current track and is activated only while the state
                // is PLAYING.
                if (PlayerController.getCurrentTrack() != null && PlayerController.getCurrentTrack().isSameTrack(track)) {
                    queueHolder.playingIndicator.setVisibility(View.VISIBLE);
                    queueHolder.playingIndicator.setActivated(PlayerController.getState() == PlayerController.PlayerState.PLAYING);
                } else queueHolder.playingIndicator.setVisibility(View.GONE);
            }

            @Override
            public int getItemCount() {
                return queue.size();
            }
        };
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scrolls once the view exists; layoutManager was already set in onCreateView.
        scrollToCurrentTrack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerController.addListener(this);
        // Takes the first snapshot before the view is created, so the first layout already has
        // rows.
        queue = new ArrayList<>(PlayerController.getPlaylist());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerController.removeListener(this);
    }

    public void scrollToCurrentTrack() {
        if (PlayerController.getCurrentTrack() == null) return;
        int pos = -1;
        List<Audio> playlist = queue;
        Audio current = PlayerController.getCurrentTrack();
        // Find the playing track in the queue by owner and audio id
        for (int i = 0; i < playlist.size(); i++) {
            Audio audio = playlist.get(i);
            if (audio.ownerId == current.ownerId && audio.audioId == current.audioId) {
                pos = i;
                break;
            }
        }
        // The search above runs even without a layout manager, but scrolling needs one.
        if (layoutManager == null) return;
        ChatLinearLayoutManager.ChatSmoothScroller smoothScroller = new ChatLinearLayoutManager.ChatSmoothScroller(SVApp.instance, 0);
        smoothScroller.setTargetPosition(pos);
        // pos stays -1 when the playing track isn't in the queue, and then no scroll starts.
        if (pos != -1) layoutManager.startSmoothScroll(smoothScroller);
    }

    public class QueueHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        SimpleDraweeView cover;
        ImageView explicitIcon;
        ImageView playingIndicator;

        QueueHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558447, parent, false));
            itemView.setOnClickListener(this::onItemClick);
            itemView.findViewById(R.id.more).setOnClickListener(this::onItemMenuClick);
            title = itemView.findViewById(R.id.track_title);
            artist = itemView.findViewById(R.id.artist);
            cover = itemView.findViewById(R.id.audio_cover);
            explicitIcon = itemView.findViewById(R.id.explicit_icon);
            explicitIcon.setVisibility(View.GONE);
            playingIndicator = itemView.findViewById(R.id.playing_indicator);
            cover.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
            playingIndicator.setImageDrawable(PlayerArtwork.buildPlayerStyle());
        }

        private void onItemClick(View v) {
            // Math.max turns NO_POSITION (-1) into 0, so a click while rows are being laid out
            // acts on the first row.
            Audio newTrack = getTrack(Math.max(0, getAdapterPosition()));
            if (PlayerController.isCurrentTrack(newTrack)) {
                PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                        PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
            } else if (newTrack.url.isEmpty() && !AdLoader.isAdEligible(newTrack))
                Toast.makeText(v.getContext(), 2131886172, Toast.LENGTH_SHORT).show();
            else
                PlayerController.play(queue, Math.max(0, getAdapterPosition()), !PlayerController.isPlaying());
        }

        private void onItemMenuClick(View v) {
            Audio track = getTrack(Math.max(0, getAdapterPosition()));
            TrackActionSheet.newInstance(v.getContext(), track).show();
        }

        Audio getTrack(int pos) {
            // Reads the live copy, so the row maps to the queue as of the last update.
            return queue.get(pos);
        }
    }
}
