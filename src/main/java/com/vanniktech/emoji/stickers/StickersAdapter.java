/*
 * Supplies the sticker grid: a recents header followed by the shared ChatUtils.recentStickers
 * list, then one header plus its stickers for each pack. Positions come from static ChatUtils
 * data: stickersStartPositions maps each pack's header position to the pack, and getItemViewType
 * and onBindViewHolder walk it the same way, so each cast to a holder type matches the holder
 * created for that position. StickersView sets grid spans from getItemViewType and supplies the
 * listener that every tap is forwarded to.
 */
package com.vanniktech.emoji.stickers;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.stickers.StickerPack;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ChatUtils;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes; StickersView gives TYPE_HEADER rows the full grid width.
     */
    protected final static int TYPE_STICKER = 0;
    protected final static int TYPE_HEADER = 1;

    private RecyclerView recycler;
    private StickersView stickersView;

    StickersAdapter(RecyclerView recyclerView, StickersView sv) {
        recycler = recyclerView;
        stickersView = sv;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_HEADER) return new StickerHolder(parent);
        return new HeaderHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position 0 is always the recents header, so its holder is a HeaderHolder.
        if (position == 0) {
            ((HeaderHolder) holder).header.setText(R.string.recents);
            return;
        }
        // Positions 1 to recentStickers.size() are recents. Beyond that, each pack's key is its
        // header position and its stickers follow at key + 1 through key + size. With 3 recents
        // and a 5-sticker pack keyed at 4, position 7 binds stickers.get(7 - 4 - 1) = get(2).
        if (position > ChatUtils.recentStickers.size()) {
            for (int i = 0; i < ChatUtils.stickersStartPositions.size(); i++) {
                int pos = ChatUtils.stickersStartPositions.keyAt(i);
                StickerPack stickerPack = ChatUtils.stickersStartPositions.valueAt(i);
                if (position == pos) {
                    ((HeaderHolder) holder).header.setText(stickerPack.title);
                } else if (position > pos && position <= (pos + stickerPack.stickers.size())) {
                    bindSticker(((StickerHolder) holder), stickerPack.stickers.get(position - pos - 1));
                }
            }
        } else {
            // Recents start at position 1, hence the -1.
            bindSticker(((StickerHolder) holder), ChatUtils.recentStickers.get(position - 1));
        }
    }

    private void bindSticker(StickerHolder holder, StickerAttachment sticker) {
        // Picks the widest variant for the current theme and loads its URL.
        final StickerAttachment.StickerVariant variant = sticker.getMaxVariantByWidth(Prefs.isDarkThemeEnabled());
        holder.draweeView.setImageURI(variant.url);
        // Stickers with isAllowed false show at half opacity.
        holder.draweeView.setAlpha(sticker.isAllowed ? 1.0f : 0.5f);
        holder.draweeView.setOnClickListener(view -> {
            // Ids at or below -500000 go to onClickTelegram whether or not isAllowed is set; other
            // stickers reach onClick only when allowed. The listener is fetched at tap time, not
            // at bind time.
            if (sticker.stickerId <= -500000) {
                Logger.d("stickers", "Tg sticker clicked: " + sticker.stickerId);
                stickersView.getListener().onClickTelegram(sticker);

            } else if (sticker.isAllowed) stickersView.getListener().onClick(sticker, this);
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same position walk as onBindViewHolder; any position no pack claims falls
        // through to TYPE_STICKER.
        if (position == 0) return TYPE_HEADER;
        if (position > ChatUtils.recentStickers.size()) {
            for (int i = 0; i < ChatUtils.stickersStartPositions.size(); i++) {
                int pos = ChatUtils.stickersStartPositions.keyAt(i);
                StickerPack stickerPack = ChatUtils.stickersStartPositions.valueAt(i);
                if (position == pos) return TYPE_HEADER;
                if (position > pos && position <= (pos + stickerPack.stickers.size())) return TYPE_STICKER;
            }
        }
        return TYPE_STICKER;
    }

    @Override
    public int getItemCount() {
        // The total is recents plus 1 header, plus each merged pack's stickers plus 1 header: 3
        // recents and packs of 5 and 2 give 4 + 6 + 3 = 13. mergedPacks and stickersStartPositions
        // need to describe the same packs for counts and positions to line up.
        int i = ChatUtils.recentStickers.size() + 1; // recents header
        for (StickerPack stickerPack : ChatUtils.mergedPacks)
            i += stickerPack.stickers.size() + 1; // header
        return i;
    }

    private class StickerHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView draweeView;

        StickerHolder(@NonNull ViewGroup parent) {
            super(new SimpleDraweeView(parent.getContext()));
            draweeView = (SimpleDraweeView) itemView;
            // Each cell is a square one SPAN_COUNT-th of the recycler's measured width, so the
            // recycler has to be measured before holders are created.
            int w = (recycler.getMeasuredWidth() / StickersView.SPAN_COUNT);
            final int padding = SVApp.dp(6);
            draweeView.setPadding(padding, padding, padding, padding);
            draweeView.setLayoutParams(new ViewGroup.LayoutParams(w, w));
        }

    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView header;

        HeaderHolder(@NonNull ViewGroup parent) {
            // The view is inflated without attaching, since RecyclerView adds item views itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.stickers_header, parent, false));
            header = (TextView) itemView;
        }
    }
}
