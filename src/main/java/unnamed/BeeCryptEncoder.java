/*
 * encode puts MARK before and after the Base64 of the UTF-8 bytes. decode cuts MARK.length()
 * characters from each end and decodes the rest, and isEncoded checks the shape first.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The "BeeCrypt" message codec: the text's UTF-8 bytes, Base64-encoded, between two bee marks.
 * No key is used.
 */
public class BeeCryptEncoder implements TextEncoder {
    private static final String MARK = "\uD83D\uDC1D";

    public boolean isEncoded(String text) {
        // The length must be strictly greater than two marks, so a bare pair of marks with nothing
        // between them is not treated as encoded.
        return text.length() > MARK.length() * 2 && text.startsWith(MARK) && text.endsWith(MARK);
    }

    public String encode(String text, byte[] key) {
        return MARK + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + MARK;
    }

    @Override
    public String decode(String text, byte[] key) {
        // decode itself checks no marks. On unmarked text the cut removes ordinary characters.
        return new String(Base64.decode(text.substring(MARK.length(), text.length() - MARK.length()), Base64.DEFAULT),
                StandardCharsets.UTF_8);
    }

    @Override
    public String getName() {
        return "BeeCrypt";
    }
}
