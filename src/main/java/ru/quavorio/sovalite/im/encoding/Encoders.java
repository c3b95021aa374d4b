/*
 * Routes outgoing text to one of the IMEncoder singletons by the chosen EncryptType, and
 * recognises encoded incoming text by each encoder's start and end tags. Decoding tries the base64
 * tags first and then both coffee tag pairs, each only when its preference is on. It tries the AES
 * tags last, using the key stored for the message's peer. When nothing matches or a decoder
 * throws, the original text comes back unchanged.
 */
package ru.quavorio.sovalite.im.encoding;

import android.util.Base64;

import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.databases.PeerEncodingDb;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.utils.generic.Triple;

public class Encoders {

    /**
     * Decoders append this marker so that decoded text can be told apart when it is shown.
     */
    public static final String ENCODED_SYMBOL = " \uD83D\uDD12";

    /**
     * The triple holds the type, a base64 key string and an enabled flag. Only SL_AES reads the
     * key, and a null key is decoded as an empty string.
     */
    public static String encode(String txt, Triple<EncryptType, String, Boolean> encype){
        switch (encype.first){
            default:
                return txt;
            case SL_AES:
                return IMEncoder.SLAES_ENCODER.encode(txt, Base64.decode(encype.second != null ? encype.second : "", 0));
            case VTBASE64:
                return IMEncoder.VT_BASE_64_ENCODER.encode(txt, null);
            case COFFEE:
                return IMEncoder.A_COFFEE_ENCODER.encode(txt, null);
        }
    }

    public static String decode(Message msg){
        String txt = msg.text;
        if(Prefs.decodeVT()) {
            try {
                // Exceptions are swallowed, so a malformed tagged message falls through to the
                // next check and at worst is returned as raw text.
                if (txt.startsWith(IMEncoder.VT_BASE_64_ENCODER.getStartTag()) && txt.endsWith(IMEncoder.VT_BASE_64_ENCODER.getEndTag())) {
                    return IMEncoder.VT_BASE_64_ENCODER.decode(txt, null);
                }
            } catch (Exception ex) {

            }
        }
        if(Prefs.decodeCoffee()) {
            try {
                if (txt.startsWith(IMEncoder.COFFEE_ENCODER.getStartTag()) && txt.endsWith(IMEncoder.COFFEE_ENCODER.getEndTag())) {
                    return IMEncoder.COFFEE_ENCODER.decode(txt, null);
                }
            } catch (Exception ex) {

            }
            // The second coffee tag pair is tried on the same text when the first pair does not
            // match or fails.
            try {
                if (txt.startsWith(IMEncoder.A_COFFEE_ENCODER.getStartTag()) && txt.endsWith(IMEncoder.A_COFFEE_ENCODER.getEndTag())) {
                    return IMEncoder.A_COFFEE_ENCODER.decode(txt, null);
                }
            } catch (Exception ex) {

            }
        }
        if(txt.startsWith(IMEncoder.SLAES_ENCODER.getStartTag()) && txt.endsWith(IMEncoder.SLAES_ENCODER.getEndTag())){
            Triple<EncryptType, String, Boolean> tk = PeerEncodingDb.getTypeKey(msg.peerId);
            // AES decoding needs a stored entry whose third flag is true; otherwise the tagged
            // text is returned as it is.
            if(tk != null && tk.third){
                switch (tk.first){
                    case SL_AES:
                        return IMEncoder.SLAES_ENCODER.decode(txt, Base64.decode(tk.second != null ? tk.second : "", 0));
                }
            }
        }
        return txt;
    }

    public enum EncryptType{
        COFFEE(true),
        VTBASE64(true),
        SL_AES(false);

        /**
         * True for COFFEE and VTBASE64, which are called with a null key; false for SL_AES, which
         * needs a per-peer key.
         */
        public boolean isPublic;

        EncryptType(boolean isPublic){
            this.isPublic = isPublic;
        }
    }
}
