/*
 * Drains an input stream into an output stream in 10 KB chunks and closes both. toString builds on
 * this to read a whole stream into memory and decode it as UTF-8.
 */
package ru.quavorio.sovalite.utils.general;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class NetworkUtils {
    public static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[10240];
        int rn;
        while ((rn = in.read(buffer)) != -1) {
            out.write(buffer, 0, rn);
        }
        out.close();
        in.close();
    }

    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        write(in, baos);
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
}
