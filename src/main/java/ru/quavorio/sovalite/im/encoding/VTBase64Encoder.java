/*
 * Wraps plain UTF-8 base64 of the text between two fixed tags, with no key and no encryption.
 */
package ru.quavorio.sovalite.im.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class VTBase64Encoder implements IMEncoder {

    @Override
    public String decode(String encoded, byte[] key) {
        // Cuts the tags off by length, decodes the middle and appends Encoders.ENCODED_SYMBOL;
        // invalid base64 throws IllegalArgumentException, which Encoders.decode catches.
        return new String(Base64.decode(encoded.substring(getStartTag().length(),
                encoded.length() - getEndTag().length()), Base64.DEFAULT), StandardCharsets.UTF_8) + Encoders.ENCODED_SYMBOL;
    }

    @Override
    public String encode(String txt, byte[] key) {
        // NO_WRAP keeps the output on one line, so the end tag directly follows the data.
        return getStartTag() + Base64.encodeToString(txt.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + getEndTag();
    }

    @Override
    public String getStartTag() {
        return "VT0ST3RS ";
    }

    @Override
    public String getEndTag() {
        return " VT0ST3RS";
    }
}
