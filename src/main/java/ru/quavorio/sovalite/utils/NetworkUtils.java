/*
 * Stream helpers that copy an input stream to an output stream or read a whole stream into a UTF-8
 * string.
 */
package ru.quavorio.sovalite.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetworkUtils {

    /**
     * Copies in 10240-byte chunks until read returns -1, then closes both streams, so callers
     * cannot reuse them.
     */
    public static void write(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[10240];
        int len;
        while ((len = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, len);
        outputStream.close();
        inputStream.close();
    }

    /**
     * Buffers the whole stream in memory before decoding it as UTF-8.
     */
    public static String toString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        write(inputStream, outputStream);
        return new String(outputStream.toByteArray(), "UTF-8");
    }

}
