/*
 * Drives the horizontal tab strip for the sticker grid. Tab 0 switches the outer ViewPager to page
 * 0, tab 1 scrolls the grid to the recents, and each later tab shows a merged pack's icon and
 * scrolls the grid to that pack's header. setMainPager and setMainRecycler must be called before a
 * tab is tapped, because the click handlers use them. StickersView calls setCurrentItem while the
 * grid scrolls, to move the highlight.
 */
package com.vanniktech.emoji.stickers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.stickers.StickerPack;
import ru.quavorio.sovalite.utils.general.ChatUtils;

public class StickersPreviewAdapter extends RecyclerView.Adapter<StickersPreviewAdapter.PreviewHolder> {
    /**
     * Holds a pack index plus one, where 0 means recents; tab currentItem + 1 is highlighted.
     */
    private int currentItem = 0;
    private RecyclerView mainRecycler;
    private ViewPager mainPager;

    public void setMainPager(ViewPager mainPager) {
        this.mainPager = mainPager;
    }

    public void setMainRecycler(RecyclerView mainRecycler) {
        this.mainRecycler = mainRecycler;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        // Rebinds every tab so the old highlight is cleared along with the new one being set.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PreviewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        if (position == 0) {
            // Drops any image request left from a pack tab previously bound to this recycled
            // holder before showing the resource.
            holder.icon.setController(null);
            holder.icon.setImageResource(R.drawable.ic_smile);
            holder.itemView.setOnClickListener(v -> mainPager.setCurrentItem(0));
        } else if (position == 1) {
            holder.icon.setController(null);
            holder.icon.setImageResource(R.drawable.emoji_recent);
            holder.itemView.setOnClickListener(v -> {
                mainRecycler.setLayoutFrozen(true);
                ((LinearLayoutManager) mainRecycler.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                mainRecycler.setLayoutFrozen(false);
            });
        } else {
            // Tabs from 2 on map to mergedPacks[position - 2]. The grid position is looked up at
            // tap time by finding this pack among the values of stickersStartPositions and taking
            // its key.
            final StickerPack stickerPack = ChatUtils.mergedPacks.get(position - 2);
            holder.icon.setController(null);
            holder.icon.setImageURI(stickerPack.photo70);
            holder.itemView.setOnClickListener(v -> {
                mainRecycler.setLayoutFrozen(true);
                ((LinearLayoutManager) mainRecycler.getLayoutManager()).scrollToPositionWithOffset(
                        ChatUtils.stickersStartPositions.keyAt(ChatUtils.stickersStartPositions.indexOfValue(stickerPack)),
                        0);
                mainRecycler.setLayoutFrozen(false);
            });
        }
        // With currentItem 0, tab 1 (recents) is highlighted; with 1, tab 2 (the first merged
        // pack) is highlighted.
        holder.selection.setVisibility(currentItem + 1 == position ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Two fixed tabs plus one per merged pack.
        return ChatUtils.mergedPacks.size() + 2;
    }

    class PreviewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView icon;
        AppCompatImageView selection;

        PreviewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.stickers_preview_item, parent, false));
            icon = itemView.findViewById(R.id.stickers_preview_icon);
            selection = itemView.findViewById(R.id.stickers_preview_background);
        }
    }
}
