/*
 * Shows the current account's audio list as a pickable list, loaded 100 entries at a time with
 * AudioListRequest. createView builds the list and requests the first page. A scroll listener
 * calls onShow again when the last row is visible. onShow is guarded by loading and hasMore, so
 * only one request runs at a time and loading stops after an empty page. Tapping a row wraps its
 * Audio in Audio2, passes it to the picker callback and dismisses the dialog, while the row's
 * action button opens a TrackActionSheet.
 */
package unnamed;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class GiftsTab extends PickerTab {
    /**
     * True while a page request is out; it blocks a second request.
     */
    private boolean loading = false;
    /**
     * Cleared once a page comes back empty.
     */
    private boolean hasMore = true;
    /**
     * Start index of the next page; it grows by 100 after each successful page, whatever that
     * page's size.
     */
    private int offset = 0;
    private List<Audio> gifts = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Runs adapter updates on the main thread.
     */
    private Handler handler = UiHelper.mainHandler;
    private DialogFragment dialog;

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        recyclerView = new RecyclerView(container.getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter<GiftHolder> adapter = createAdapter(callback);
        // Stable ids come from each Audio's audioId through getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        this.dialog = dialog;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last loaded row becomes visible. With 100 rows, for example,
                // reaching position 99 requests the page at offset 100.
                if (layoutManager.findLastVisibleItemPosition() == gifts.size() - 1 && !loading && hasMore) {
                    onShow();
                }
            }
        });
        // The first page is requested as soon as the view exists.
        onShow();
        return recyclerView;
    }

    private RecyclerView.Adapter<GiftHolder> createAdapter(AttachmentCallback callback) {
        return new RecyclerView.Adapter<GiftHolder>() {
            @Override
            public GiftHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(GiftHolder holder, int position) {
                bindRow(holder, position);
            }

            public GiftHolder createHolder(ViewGroup parent, int viewType) {
                return new GiftHolder(parent);
            }

            public void bindRow(GiftHolder holder, int position) {
                Audio audio = gifts.get(position);
                holder.title.setText(audio.title);
                holder.subtitle.setText(audio.artist);
                holder.actionsButton.setOnClickListener(v -> showActions(holder, audio, v));
                holder.itemView.setOnClickListener(v -> sendGift(callback, audio, v));
                if (audio.thumbUrl != null) {
                    holder.thumbnail.setImageURI(CoverUrlResolver.resolveCoverUrl(audio.thumbUrl));
                } else {
                    // Clearing the controller drops an image left from this recycled row's
                    // previous binding.
                    holder.thumbnail.setController(null);
                }
            }

            private static void showActions(GiftHolder holder, Audio attachment, View v) {
                TrackActionSheet.newInstance(holder.itemView.getContext(), attachment).show();
            }

            private void sendGift(AttachmentCallback callback, Audio audio, View v) {
                // The picked track is passed on wrapped in Audio2, and then the picker closes.
                callback.onAttachmentAdded(new Audio2(audio));
                dialog.dismiss();
            }

            @Override
            public int getItemCount() {
                return gifts.size();
            }

            @Override
            public long getItemId(int position) {
                return gifts.get(position).audioId;
            }
        };
    }

    @Override
    public void onShow() {
        if (!hasMore || loading)
            return;
        loading = true;
        new AudioListRequest(AccountManager.getCurrentId(), offset, 100).exec(new ApiCallback<List<Audio>>() {
            @Override
            public void onSuccess(List<Audio> result) {
                onGiftsLoaded(result);
            }

            public void onGiftsLoaded(List<Audio> data) {
                loading = false;
                // After the first page offset becomes 100, and a short page still advances it by
                // the full 100.
                offset += 100;
                gifts.addAll(data);
                // Only an empty page ends paging; a short page leaves hasMore true.
                if (data.isEmpty())
                    hasMore = false;
                // The adapter is notified through the main handler, which keeps the UI update on
                // the main thread whichever thread delivers the result.
                handler.post(() -> notifyAdapter());
            }

            private void notifyAdapter() {
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailed(Exception e) {
                // offset is unchanged on failure, so the next onShow retries the same page.
                loading = false;
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.gifts;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_gift;
    }

    private class GiftHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.item_title), subtitle = itemView.findViewById(R.id.sub_title);
        ImageView newBadge = itemView.findViewById(R.id.new_badge), actionsButton = itemView.findViewById(R.id.action_btn);
        SimpleDraweeView thumbnail = itemView.findViewById(R.id.lib_thumb);

        GiftHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false));
            // The new badge from the shared audio row layout is hidden on every row.
            newBadge.setVisibility(View.GONE);
        }
    }
}
