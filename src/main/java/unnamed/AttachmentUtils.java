/*
 * Maps an attachment to a localized label by its runtime type, and checks whether a list of
 * attachments all share one exact class. Both methods are static and read strings through the
 * application singleton's resources.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class AttachmentUtils {
    /**
     * Branches are tested in this order, so an object matching an earlier type gets that label.
     * Any unlisted type, and null (instanceof is false for null), falls through to the generic
     * attachment string.
     */
    public static String titleFor(Attachment a) {
        if (a instanceof Sticker) {
            return SVApp.instance.getResources().getString(R.string.sticker);
        } else if (a instanceof Document) {
            return SVApp.instance.getResources().getString(R.string.document);
        } else if (a instanceof GraffitiAttachment) {
            return SVApp.instance.getResources().getString(R.string.graffiti);
        } else if (a instanceof PhotoAttachment) {
            return SVApp.instance.getResources().getString(R.string.photo);
        } else if (a instanceof LinkAttachment) {
            return SVApp.instance.getResources().getString(2131886510);
        } else if (a instanceof AudioMessage) {
            return SVApp.instance.getResources().getString(R.string.voice_message);
        } else if (a instanceof Audio2) {
            return SVApp.instance.getResources().getString(R.string.audio);
        } else if (a instanceof Video) {
            return SVApp.instance.getResources().getString(R.string.video);
        } else {
            return SVApp.instance.getResources().getString(R.string.attachment);
        }
    }

    public static boolean allSameType(List<Attachment> attachments) {
        // Empty and one-element lists count as uniform without inspection, so a list holding a
        // single null also returns true.
        if (attachments.size() <= 1) {
            return true;
        }
        Attachment first = attachments.get(0);
        for (Attachment a : attachments) {
            // Compares exact classes rather than instanceof, so a subclass differs from its
            // parent. A null first element returns false on the first pass, before
            // first.getClass() is reached.
            if (a == null || !a.getClass().equals(first.getClass())) {
                return false;
            }
        }
        return true;
    }
}
