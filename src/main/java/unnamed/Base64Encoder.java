/*
 * Wraps UTF-8 text as Base64 between fixed, space-padded markers, and reverses this by cutting the
 * markers off by length.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Encoder implements TextEncoder {
	@Override
	public String decode(String text, byte[] key) {
		return new String(
				Base64.decode(
						text.substring(
								getPrefix().length(),
								text.length() - getSuffix().length()
						),
						Base64.DEFAULT
				),
				StandardCharsets.UTF_8
		);
	}

	public String encode(String text, byte[] key) {
		// NO_WRAP keeps the output on one line, and the DEFAULT flag in decode also accepts
		// wrapped input.
		return getPrefix() + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + getSuffix();
	}

	public String getPrefix(){
		return "VT0ST3RS ";
	}

	public String getSuffix(){
		return " VT0ST3RS";
	}

	@Override
	public String getName() {
		return "VTosters";
	}
}
