/*
 * Encrypts and decrypts message text with AES in CBC mode, carrying the ciphertext as base64
 * between its two tags. Ciphers are built per key and cached in two static maps, one per
 * direction. Arrays compare by identity, so every lookup first swaps the caller's key for an equal
 * array already stored. clearPeer drops both cached ciphers for a key. On failure the stack trace
 * is printed, encode returns null and decode returns its input.
 */
package ru.quavorio.sovalite.im.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SLAESEncoder implements IMEncoder{

    private static final String KEY_METHOD = "AES";
    private static final String CIPHER_INSTANCE = "AES/CBC/PKCS7Padding";

    /**
     * HashMap compares byte array keys by identity, so canonicalKey runs before every get, put or
     * remove.
     */
    private static HashMap<byte[], Cipher> cipherDecodeMap = new HashMap<>();
    private static HashMap<byte[], Cipher> cipherEncodeMap = new HashMap<>();


    public static void clearPeer(byte[] key){
        cipherDecodeMap.remove(canonicalKey(cipherDecodeMap, key));
        cipherEncodeMap.remove(canonicalKey(cipherEncodeMap, key));
    }

    /**
     * Returns the stored array with equal content, or key itself when none matches, so that map
     * calls hit existing entries; the scan is linear in the number of cached keys.
     */
    private static byte[] canonicalKey(HashMap<byte[], Cipher> map, byte[] key){
        for (byte[] k : map.keySet()) {
            if (Arrays.equals(k, key)) {
                return k;
            }
        }
        return key;
    }

    private static Cipher getEncodeCipher(byte[] key){
        key = canonicalKey(cipherEncodeMap, key);
        try {
            if (cipherEncodeMap.containsKey(key)) {
                return cipherEncodeMap.get(key);
            } else {
                Cipher encryptionCipher = Cipher.getInstance(CIPHER_INSTANCE);
                SecretKeySpec secretKey = new SecretKeySpec(key, KEY_METHOD);
                // The IV is the first 16 bytes of the key, so a key shorter than 16 bytes makes
                // arraycopy throw, and the catch returns null.
                byte[] iv = new byte[16];
                System.arraycopy(key, 0, iv, 0, iv.length);
                encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                // Cached under the canonical array, so later calls with an equal key reuse this
                // cipher.
                cipherEncodeMap.put(key, encryptionCipher);
                return encryptionCipher;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    private static Cipher getDecodeCipher(byte[] key){
        key = canonicalKey(cipherDecodeMap, key);
        try {
            if (cipherDecodeMap.containsKey(key)) {
                return cipherDecodeMap.get(key);
            } else {
                Cipher decryptionCipher = Cipher.getInstance(CIPHER_INSTANCE);
                SecretKeySpec secretKey = new SecretKeySpec(key, KEY_METHOD);
                byte[] iv = new byte[16];
                System.arraycopy(key, 0, iv, 0, iv.length);
                // Mirrors the encode path with DECRYPT_MODE, so both directions derive the same IV
                // from the same key.
                decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                cipherDecodeMap.put(key, decryptionCipher);
                return decryptionCipher;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public String decode(String encoded, byte[] key) {
        // A null cipher makes doFinal throw, which is caught, and encoded is returned unchanged.
        Cipher cipher = getDecodeCipher(key);
        try {
            // The tags are cut off by their lengths without being checked, so callers must confirm
            // both tags first, as Encoders.decode does.
            return new String(cipher.doFinal(Base64.decode(encoded.substring(getStartTag().length(),
                    encoded.length() - getEndTag().length()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)),
                    StandardCharsets.UTF_8) + Encoders.ENCODED_SYMBOL;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return encoded;
    }

    @Override
    public String encode(String txt, byte[] key) {
        Cipher cipher = getEncodeCipher(key);
        try {
            // Output is the start tag, then the ciphertext in base64 with Base64.DEFAULT flags,
            // then the end tag; a null cipher ends in the catch and returns null.
            return getStartTag() + Base64.encodeToString(cipher.doFinal(txt.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT) + getEndTag();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String getStartTag() {
        return "[sl_enca]";
    }

    @Override
    public String getEndTag() {
        return "[/sl_enca]";
    }

}
