/*
 * Common contract for text encoders: the tags let Encoders recognise encoded text, and the
 * constants are shared single instances that Encoders calls.
 */
package ru.quavorio.sovalite.im.encoding;

public interface IMEncoder {

    VTBase64Encoder VT_BASE_64_ENCODER = new VTBase64Encoder();
    CoffeeEncoder COFFEE_ENCODER = new CoffeeEncoder();
    ACoffeeEncoder A_COFFEE_ENCODER = new ACoffeeEncoder();
    SLAESEncoder SLAES_ENCODER = new SLAESEncoder();

    /**
     * key may be null for encoders that do not use one.
     */
    String encode(String txt, byte[] key);

    String decode(String encoded, byte[] key);

    String getStartTag();

    String getEndTag();
}
