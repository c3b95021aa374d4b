/*
 * Hides text as invisible characters. Each UTF-8 byte becomes a base-11 number whose digits come
 * from an eleven-character set, groups are separated by one separator character, and a
 * two-character header marks the start. decode reverses these steps, and isEncoded recognizes the
 * format.
 */
package unnamed;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class InvisibleEncoder implements TextEncoder {
	// Writes the value in base syms.length(), using the characters of syms as digits
	private static String encodeNumber(int value, String syms){
		StringBuilder result = new StringBuilder();
		// Each pass prepends the next lower digit, so digits come out most significant first. A
		// value of 0 gives an empty string, because the loop never runs.
		for (; value > 0; value /= syms.length()) {
			result.insert(0, syms.charAt(value % syms.length()));
		}
		return result.toString();
	}

	private static int decodeNumber(String value, String syms){
		int result = 0;
		for (int i=0; i<value.length(); i++) {
			// Reads digits from the right, weighting the i-th digit from the end by base^i. For
			// example, digit indexes 5 then 10 give 5*11+10 = 65.
			result += syms.indexOf(value.substring(value.length()-i-1,value.length()-i)) * Math.pow(syms.length(), i);
		}
		return result;
	}

	@Override
	public String decode(String text, byte[] key) {
		try {
			// Removes the header and splits the rest into one digit group per byte.
			String[] chars = text.replaceAll("^\u2001\u2002", "").split("\u2000");
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte)(decodeNumber(chars[i], "\u200a\u200b\u200c\u200f\u202f\u206a\u206b\u206c\u206d\u206e\u206f"));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e){
			Logger.log("InvisibleEncoder::Decode", e.toString());
			return null;
		}
	}

	public String encode(String text, byte[] key) {
		try {
			byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
			String[] chars = new String[textBytes.length];
			for (int i = 0; i < chars.length; i++) {
				// Masking with 0xff maps signed bytes to 0..255, so a group has at most three
				// digits: 255 = 2*121 + 1*11 + 2.
				chars[i] = encodeNumber(textBytes[i] & 0xff,"\u200a\u200b\u200c\u200f\u202f\u206a\u206b\u206c\u206d\u206e\u206f");
			}
			return "\u2001\u2002"+TextUtils.join("\u2000", chars);
		} catch (Exception e){
			Logger.log("InvisibleEncoder::Encode", e.toString());
			return null;
		}
	}

	boolean isEncoded(String text){
		// Requires the header at the start. After it, only separators, digit characters and
		// whitespace may appear, because matches tests the whole text.
		return text.matches("^\u2001\u2002([\u2000\u200a\u200b\u200c\u200f\u202f\u206a\u206b\u206c\u206d\u206e\u206f\\s]*)");
	}

	@Override
	public String getName() {
		return "MP3 Invisible";
	}
}
