/*
 * The sticker grid's adapter reads the shared lists in AttachmentsLayouts instead of keeping its
 * own data, so those lists must already be filled and must agree with each other when the grid is
 * laid out. getItemCount sums over allGroups, while binding and view types treat positionIndex
 * keys as header positions. Taps are forwarded to the StickerCallback.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.UploadDraweeView;

/**
 * The sticker keyboard as one flat list: position 0 is the recents header, 1 to n the n recent
 * stickers, then each pack as a header row and its stickers (positions from
 * AttachmentsLayouts.positionIndex).
 */
public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int SPAN_COUNT = 4;
    private static final int TYPE_STICKER = 0;
    static final int TYPE_HEADER = 1;

    private final RecyclerView recycler;
    private final StickerCallback callback;

    public StickerAdapter(RecyclerView recycler, StickerCallback callback) {
        this.recycler = recycler;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of the header layout is cast to TextView in onBindViewHolder.
        if (viewType == TYPE_HEADER)
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vkapp_section_title, parent, false)) {
            };
        UploadDraweeView view = new UploadDraweeView(parent.getContext());
        int padding = SVApp.dpToPx(6);
        view.setPadding(padding, padding, padding, padding);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            ((TextView) holder.itemView).setText(R.string.recents);
            return;
        }
        if (position <= AttachmentsLayouts.recentStickers.size()) {
            bindSticker(holder, AttachmentsLayouts.recentStickers.get(position - 1));
            return;
        }
        for (int i = 0; i < AttachmentsLayouts.positionIndex.size(); i++) {
            int start = AttachmentsLayouts.positionIndex.keyAt(i);
            StickerProduct product = AttachmentsLayouts.positionIndex.valueAt(i);
            if (position == start) {
                ((TextView) holder.itemView).setText(product.title);
                return;
            }
            // Take 3 recents and packs of 2 and 5 stickers, with positionIndex keys 4 and 7.
            // Headers sit at 0, 4 and 7, recents at 1-3, and the packs' stickers at 5-6 and 8-12.
            // Position 9 falls in the pack at 7 and binds its sticker at index 1.
            if (position > start && position <= start + product.stickers.size()) {
                bindSticker(holder, product.stickers.get(position - start - 1));
                return;
            }
        }
    }

    private void bindSticker(RecyclerView.ViewHolder holder, Sticker sticker) {
        // Each cell gets a quarter of the list's measured width, for example 270 px on a 1080 px
        // list.
        sticker.bindImage(holder.itemView, recycler.getMeasuredWidth() / SPAN_COUNT);
        // Stickers that are not allowed stay visible at half opacity.
        holder.itemView.setAlpha(sticker.allowed ? 1f : 0.5f);
        // A server sticker that is not allowed does nothing on tap. For an allowed one, this
        // adapter is passed to saveAndPickSticker together with the sticker.
        holder.itemView.setOnClickListener(v -> {
            // Local pack stickers carry ids at or below -500000.
            if (sticker.stickerId <= -500000) callback.sendSticker(sticker);
            else if (sticker.allowed) callback.saveAndPickSticker(sticker, this);
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || AttachmentsLayouts.positionIndex.indexOfKey(position) >= 0) return TYPE_HEADER;
        return TYPE_STICKER;
    }

    @Override
    public int getItemCount() {
        // One row for the recents header, plus each pack's header and stickers: 3 recents and
        // packs of 2 and 5 give 4 + 3 + 6 = 13 items.
        int count = AttachmentsLayouts.recentStickers.size() + 1;
        for (StickerProduct product : AttachmentsLayouts.allGroups)
            count += product.stickers.size() + 1;
        return count;
    }
}
