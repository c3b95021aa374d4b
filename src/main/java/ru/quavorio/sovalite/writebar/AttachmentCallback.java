/*
 * Receives attachments chosen in attach tabs and lets tabs remove or clear them.
 */
package ru.quavorio.sovalite.writebar;

import ru.quavorio.sovalite.attachments.Attachment;

public interface AttachmentCallback {
    void addAttachment(Attachment attachment);
    void removeAttachment(Attachment attachment);
    void clearAttaches();
}
