/*
 * Encrypts and decrypts message text with AES in CBC mode, placing the Base64 ciphertext between a
 * fixed prefix and suffix. Initialized Cipher objects are cached by key content in two static
 * maps, one per direction, which all instances share. getEncryptCipher and getDecryptCipher fill
 * these maps the first time a key is used.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncoder implements TextEncoder {
	/**
	 * Keys are byte arrays, which hash by identity, so every lookup goes through canonicalKey to
	 * find an existing key with equal contents.
	 */
	private static HashMap<byte[], Cipher> encryptCiphers = new HashMap<>();
	private static HashMap<byte[], Cipher> decryptCiphers = new HashMap<>();

	/**
	 * Scans the stored keys linearly and returns the one whose contents equal key, or key itself
	 * when none matches, so equal keys held in separate arrays share one cache entry.
	 */
	private static byte[] canonicalKey(HashMap<byte[], Cipher> map, byte[] key) {
		for (byte[] k : map.keySet()) {
			if (Arrays.equals(k, key))
				return k;
		}
		return key;
	}

	private static Cipher getEncryptCipher(byte[] key) {
		key = canonicalKey(encryptCiphers, key);
		try {
			if (encryptCiphers.containsKey(key))
				return encryptCiphers.get(key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// the IV is the first 16 bytes of the key
			byte[] iv = new byte[16];
			// A key shorter than 16 bytes makes this copy throw, and the catch then returns null.
			System.arraycopy(key, 0, iv, 0, iv.length);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// After doFinal, a Cipher returns to its initialized state, so the cached instance can
			// serve later messages with the same key and IV.
			encryptCiphers.put(key, cipher);
			return cipher;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private static Cipher getDecryptCipher(byte[] key) {
		key = canonicalKey(decryptCiphers, key);
		try {
			if (decryptCiphers.containsKey(key))
				return decryptCiphers.get(key);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			byte[] iv = new byte[16];
			System.arraycopy(key, 0, iv, 0, iv.length);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			decryptCiphers.put(key, cipher);
			return cipher;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String decode(String text, byte[] key) {
		Cipher cipher = getDecryptCipher(key);
		try {
			assert cipher != null;
			// Cuts the prefix and suffix off by length alone, without checking them, then
			// Base64-decodes and decrypts the middle and appends a fixed marker. Any failure
			// returns the input unchanged.
			return new String(
					cipher
							.doFinal(Base64.decode(
									text.substring(
											getPrefix().length(),
											text.length() - getSuffix().length()
									).getBytes(StandardCharsets.UTF_8),
									Base64.DEFAULT
							)),
					StandardCharsets.UTF_8
			) + " \ud83d\udd12";
		} catch (Exception e){
			e.printStackTrace();
			return text;
		}
	}

	public String encode(String text, byte[] key) {
		Cipher cipher = getEncryptCipher(key);
		try {
			assert cipher != null;
			// The DEFAULT flag inserts line breaks into long output, and decode uses the same
			// flag, so it accepts them.
			return getPrefix() + Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT) + getSuffix();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public String getPrefix(){
		return "[sl_enca]";
	}

	public String getSuffix(){
		return "[/sl_enca]";
	}

	@Override
	public String getName() {
		return null;
	}
}
