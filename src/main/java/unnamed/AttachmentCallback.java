/*
 * Notifies a listener when an attachment is added or removed.
 */
package unnamed;

public interface AttachmentCallback {
    void onAttachmentAdded(Attachment attachment);

    void onAttachmentRemoved(Attachment attachment);
}
