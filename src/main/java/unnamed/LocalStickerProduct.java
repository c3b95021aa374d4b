package unnamed;

public class LocalStickerProduct extends StickerProduct {
    public LocalStickerPack localFiles;

    public LocalStickerProduct(LocalStickerPack lsp) {
        localFiles = lsp;
        id = -900000 - localFiles.index;
        title = localFiles.title;
        stickers = new ItemList<>();
        photo70 = "file://" + localFiles.getStickerFile(0);

        for (int i = 0; i < localFiles.stickerCount; i++) {
            Sticker s = buildLocalSticker(i);
            stickers.add(s);
        }
    }

    public Sticker buildLocalSticker(int id) {
        Sticker sticker = new Sticker();
        sticker.productId = this.id;
        // E.g. pack index 2, sticker 5 gives product id -900002 and sticker id -500245; ids of two
        // packs stay distinct only while each pack has fewer than 120 stickers.
        sticker.stickerId = -500000 - (localFiles.index * 120 + id);

        Sticker.StickerImage img = new Sticker.StickerImage("file://" + localFiles.getStickerFile(id).getAbsolutePath());
        sticker.images.add(img);
        // The same StickerImage object is shared by both lists.
        sticker.imagesWithBackground.add(img);
        sticker.allowed = true;
        sticker.highlighted = true;
        return sticker;
    }
}
