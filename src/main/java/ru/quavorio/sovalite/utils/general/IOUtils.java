/*
 * Copies a stream to its end in 64 KB chunks and never closes or flushes either stream, so the
 * caller owns both.
 */
package ru.quavorio.sovalite.utils.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[0x10000];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
