/*
 * Shows the current user's music as an attach tab, loading tracks in pages of LOAD_COUNT. When the
 * list is scrolled to its last item, the next page is fetched. Tapping a row adds an
 * AudioAttachment through the callback and dismisses the dialog, and the row's menu opens a
 * MusicCardSheet. isLoading, canLoadMore and offset, shared by the scroll listener and onLoad,
 * keep at most one request in flight and stop paging after an empty page.
 */
package ru.quavorio.sovalite.writebar;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.AudioAttachment;
import ru.quavorio.sovalite.audio.MusicCardSheet;
import ru.quavorio.sovalite.audio.api.AudioGet;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.audio.cache.AudioCacheServer;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class AudioAttachTab extends AttachTab {
    private static final int LOAD_COUNT = 100;
    private RecyclerView recycler;
    private boolean isLoading = false;
    private boolean canLoadMore = true;
    /**
     * Advances by LOAD_COUNT per successful page, so requests go out at offsets 0, 100, 200 and so
     * on, regardless of how many tracks came back.
     */
    private int offset = 0;
    private List<MusicTrack> tracks = new ArrayList<>();
    private Handler handler = ViewUtils.uiHandler;
    private DialogFragment fragment;

    @Override
    public View createView(ViewGroup parent, AttachmentCallback callback, DialogFragment fragment) {
        recycler = new RecyclerView(parent.getContext());
        LinearLayoutManager llm = new LinearLayoutManager(parent.getContext());
        recycler.setLayoutManager(llm);
        RecyclerView.Adapter<AudioViewHolder> adapter = createAdapter(callback);
        // Stable ids come from track ids in getItemId, so tracks in the list must have distinct
        // ids.
        adapter.setHasStableIds(true);
        recycler.setAdapter(adapter);
        this.fragment = fragment;

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With an empty list both sides are -1, since findLastVisibleItemPosition reports
                // no position. A scroll then also triggers a load; onLoad repeats the guard.
                if (llm.findLastVisibleItemPosition() == tracks.size() - 1 && !isLoading && canLoadMore) {
                    onLoad();
                }
            }
        });

        // Starts the first page as soon as the view is built.
        onLoad();

        return recycler;
    }

    private RecyclerView.Adapter<AudioViewHolder> createAdapter(AttachmentCallback callback) {
        return new RecyclerView.Adapter<AudioViewHolder>() {
            @NonNull
            @Override
            public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AudioViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {
                MusicTrack track = tracks.get(position);

                holder.title.setText(track.title);
                holder.subtitle.setText(track.artist);
                holder.menu.setOnClickListener(v -> {
                    MusicCardSheet sheet = MusicCardSheet.create(track);
                    // Assumes the item view's context is a ContainerActivity, so the sheet can use
                    // its fragment manager.
                    sheet.show(((ContainerActivity)holder.itemView.getContext()).getSupportFragmentManager());
                });
                holder.itemView.setOnClickListener(v -> {
                    callback.addAttachment(new AudioAttachment(track));
                    fragment.dismiss();
                });

                if (track.cover != null) {
                    holder.image.setImageURI(AudioCacheServer.wrapCoverUrl(track.cover));
                } else {
                    // Clearing the controller removes a cover left over from the track this
                    // recycled holder showed before.
                    holder.image.setController(null);
                }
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
    }

    @Override
    public int getIcon() {
        return R.drawable.music;
    }

    @Override
    public int getTitle() {
        return R.string.music;
    }

    @Override
    public void onLoad() {
        // Keeps one request at a time, and none after the end has been reached.
        if (!canLoadMore || isLoading) return;
        isLoading = true;
        new AudioGet(AccountsManager.getCurrentId(), offset, LOAD_COUNT).exec(new ApiCallback<List<MusicTrack>>() {
            @Override
            public void onSuccess(List<MusicTrack> returned) {
                // The list update and adapter refresh are posted to the UI handler because the
                // callback may run on another thread.
                handler.post(() -> {
                    isLoading = false;
                    // The offset moves even on an empty page, but canLoadMore then stops any
                    // further request.
                    offset += LOAD_COUNT;
                    tracks.addAll(returned);
                    // An empty page means the end of the list
                    if (returned.isEmpty()) canLoadMore = false;
                    Objects.requireNonNull(recycler.getAdapter()).notifyDataSetChanged();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Unlike success, this runs on the callback's thread. The offset is unchanged, so
                // a later scroll retries the same page.
                isLoading = false;
                e.printStackTrace();
            }
        });
    }

    private class AudioViewHolder extends RecyclerView.ViewHolder {
        /**
         * The field initializers run after the super constructor, so itemView is already the
         * inflated audio_card layout.
         */
        TextView title = itemView.findViewById(R.id.track_name);
        TextView subtitle = itemView.findViewById(R.id.track_artist);
        ImageView cached = itemView.findViewById(R.id.iv_audio_card_download);
        ImageView menu = itemView.findViewById(R.id.iv_audio_more);
        SimpleDraweeView image = itemView.findViewById(R.id.audio_image);

        AudioViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card, parent, false));
            // The download indicator of the shared card layout is hidden in this picker.
            cached.setVisibility(View.GONE);
        }
    }
}
