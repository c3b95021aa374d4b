/*
 * Copies a stream through a 10 KiB buffer and then closes the output and the input.
 * readStreamToString uses this to read a whole stream and decode it as UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    public static void copyStreamAndClose(InputStream from, OutputStream to) throws IOException {
        byte buf[] = new byte[1024 * 10];
        int len;
        while ((len = from.read(buf)) != -1)
            to.write(buf, 0, len);
        // Closing happens only after read returns -1.
        to.close();
        from.close();
    }

    public static String readStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtils.copyStreamAndClose(is, baos);
        // Closing a ByteArrayOutputStream does not affect toByteArray, so the bytes are still
        // available here.
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
}
