package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base of the "VK Coffee" message codec: the text is carried as Base64 of its UTF-8 bytes
 * between a prefix and a suffix. Subclasses change the markers and the title; no key is used.
 */
public class BaseTheme implements TextEncoder {
    public String getPrefix() {
        return "VKC ";
    }

    public String getSuffix() {
        return " VKC";
    }

    public String getTitle() {
        return "VK Coffee";
    }

    public String encode(String text, byte[] key) {
        return getPrefix() + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + getSuffix();
    }

    @Override
    public String decode(String text, byte[] key) {
        return new String(Base64.decode(text.substring(getPrefix().length(), text.length() - getSuffix().length()), Base64.DEFAULT),
                StandardCharsets.UTF_8);
    }

    @Override
    public String getName() {
        return getTitle();
    }
}
