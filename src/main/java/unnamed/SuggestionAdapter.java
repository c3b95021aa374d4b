/*
 * Shows sticker suggestions as 66dp tiles in a RecyclerView fed by setItems. A tap sends the
 * sticker through the ChatInputPanel given to the constructor and then clears that panel's input
 * field. Recycled holders lose their click listener.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.UploadDraweeView;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ItemHolder> {
    /**
     * setItems replaces this wholesale, keeping the given list itself rather than a copy.
     */
    List<Sticker> items = new ArrayList<>();
    private ChatInputPanel listener;

    SuggestionAdapter(ChatInputPanel listener) {
        this.listener = listener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onViewRecycled(ItemHolder holder) {
        releaseHolder(holder);
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(parent);
    }

    public void bindHolder(ItemHolder holder, int position) {
        Sticker sticker = items.get(position);
        sticker.bindImage(holder.stickerView, SVApp.dpToPx(66.0F));
        holder.stickerView.setOnClickListener(v -> onItemClick(sticker, v));
    }

    private void onItemClick(Sticker sticker, View v) {
        // Highlighted stickers go through the panel's sendSticker; all others go straight to the
        // panel listener's onStickerSent.
        if (sticker.highlighted) {
            listener.sendSticker(sticker);
        } else {
            listener.listener.onStickerSent(sticker);
        }
        // The input field is cleared after either path.
        listener.getInputField().setText("");
    }

    public void releaseHolder(ItemHolder holder) {
        super.onViewRecycled(holder);
        // Dropping the listener stops a recycled tile from sending the sticker it last showed.
        holder.stickerView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setItems(List<Sticker> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private UploadDraweeView stickerView;

        ItemHolder(ViewGroup parent) {
            super(new UploadDraweeView(parent.getContext()));
            stickerView = (UploadDraweeView) itemView;
            // Tiles are 66dp square with 6dp padding on each side, matching the 66dp size that
            // bindImage receives.
            int width = SVApp.dpToPx(66.0F), padding = SVApp.dpToPx(6.0F);
            stickerView.setPadding(padding, padding, padding, padding);
            stickerView.setLayoutParams(new ViewGroup.LayoutParams(width, width));
        }
    }
}
