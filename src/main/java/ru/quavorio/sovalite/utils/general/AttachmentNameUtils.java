/*
 * Maps an attachment to a localized label by checking its runtime type against a fixed sequence of
 * attachment classes, reading the strings through the application instance's resources.
 */
package ru.quavorio.sovalite.utils.general;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.AudioAttachment;
import ru.quavorio.sovalite.attachments.AudioMessageAttachment;
import ru.quavorio.sovalite.attachments.DocumentAttachment;
import ru.quavorio.sovalite.attachments.GraffitiAttachment;
import ru.quavorio.sovalite.attachments.LinkAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.Video;

public class AttachmentNameUtils {

    /**
     * The tests run in order and the first match wins, so a subclass that matches several tests
     * gets the label of the earliest one; anything unmatched, including null, gets the generic
     * attachment label.
     */
    public static String getNameForAttachment(Attachment att) {
        if (att instanceof StickerAttachment) return SVApp.instance.getResources().getString(R.string.sticker);
        if (att instanceof DocumentAttachment) return SVApp.instance.getResources().getString(R.string.document);
        if (att instanceof GraffitiAttachment) return SVApp.instance.getResources().getString(R.string.graffiti);
        if (att instanceof PhotoAttachment) return SVApp.instance.getResources().getString(R.string.photo);
        if (att instanceof LinkAttachment) return SVApp.instance.getResources().getString(R.string.link);
        if (att instanceof AudioMessageAttachment) return SVApp.instance.getResources().getString(R.string.voice_msg);
        if (att instanceof AudioAttachment) return SVApp.instance.getResources().getString(R.string.audio);
        if (att instanceof Video) return SVApp.instance.getResources().getString(R.string.video);
        return SVApp.instance.getResources().getString(R.string.attachment);
    }
}
