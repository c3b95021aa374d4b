package unnamed;

/**
 * Receives taps in the sticker keyboard: saveAndPickSticker for server stickers (sent and moved to
 * the front of the recents), sendSticker for stickers of the device's local packs.
 */
public interface StickerCallback {
    void saveAndPickSticker(Sticker sticker, StickerAdapter adapter);

    void sendSticker(Sticker sticker);
}
