/*
 * Copies an input stream to an output stream in 64 KiB chunks until end of stream, leaving both
 * streams open for the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        int length;
        byte buf[] = new byte[65536];
        while ((length = from.read(buf)) != -1) {
            to.write(buf, 0, length);
        }
    }
}
