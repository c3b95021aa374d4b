/*
 * File query exposed to scripts: maps a content URI string to an extension.
 */
package ru.quavorio.sovalite.sovascript.bridge;

public interface SSEFiles {
    String getFileExtension(String uri);
}
