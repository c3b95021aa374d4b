/*
 * Receives sticker taps, with onClick also given the adapter that showed the sticker.
 */
package com.vanniktech.emoji.stickers;

import ru.quavorio.sovalite.attachments.StickerAttachment;

public interface OnStickerClickListener {
    void onClick(StickerAttachment sticker, StickersAdapter adapter);
    void onClickTelegram(StickerAttachment tgSticker);
}
