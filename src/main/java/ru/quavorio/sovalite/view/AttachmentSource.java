/*
 * Lets a view expose string attachments looked up by a string key.
 */
package ru.quavorio.sovalite.view;

public interface AttachmentSource {
    boolean hasAttachment(String key);
    String getAttachment(String key);
}
