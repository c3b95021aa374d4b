/*
 * Picks the encoder for outgoing text from a per-peer scheme, and works out which encoding an
 * incoming message uses. Encoding calls the scheme's encoder directly. Decoding tries the keyless
 * encoders in a fixed order, each gated by its own setting, and turns to AES only when the peer's
 * stored scheme enables it.
 */
package unnamed;

import android.util.Base64;

import ru.quavorio.sovalite.core.AppSettings;

public class MessageCrypto {
	public static enum EncodingType {
		SL_AES(false), VTBASE64(true), COFFEE(true), BEECRYPT(true), INVISIBLE(true);
		public boolean needsLabel;
		/**
		 * The withQrCode argument is stored as needsLabel.
		 */
		EncodingType(boolean withQrCode) {
			needsLabel = withQrCode;
		}
	}
	/**
	 * scheme.first selects the encoder and scheme.second holds a Base64 AES key, which only SL_AES
	 * reads. A null key decodes to an empty array, which SecretKeySpec rejects, so
	 * getEncryptCipher returns null.
	 */
	public static String encodeWithScheme(String text, Triple<EncodingType, String, Boolean> scheme){
		switch (scheme.first){
			case SL_AES:
				return TextEncoder.aesEncoder.encode(text, Base64.decode(scheme.second != null ? scheme.second : "", Base64.DEFAULT));
			// XXX: DONT PUT KEY FOR COFFEE AND VTBASE64
			case VTBASE64:
				return TextEncoder.vtBase64Encoder.encode(text, null);
			case COFFEE:
				return TextEncoder.coffeeEncoder.encode(text, null);
			case BEECRYPT:
				return TextEncoder.beeCryptEncoder.encode(text, null);
			case INVISIBLE:
				return TextEncoder.invisibleEncoder.encode(text, null);
			default:
				return text;
		}
	}

	private static String formatDecoded(TextEncoder encoder, String text){
		// Used only with keyless encoders, which receive a null key. The encoder name is
		// optionally placed in front, and a fixed marker is appended at the end.
		return (AppSettings.isAddDecodedTypeToMsg() ? encoder.getName() + ": " : "") + encoder.decode(text, null) + " \ud83d\udd12";
	}

	public static String decodeMessage(Message2 msg) {
		// The checks run in order and the first match wins. An exception inside a check is
		// dropped, so the next check still runs.
		String text = msg.text;
		if (AppSettings.isDecodeVT()) {
			try {
				if (text.startsWith(TextEncoder.vtBase64Encoder.getPrefix()) && text.endsWith(TextEncoder.vtBase64Encoder.getSuffix()))
					return formatDecoded(TextEncoder.vtBase64Encoder, text);
			} catch (Exception ignore) {}
		}
		if (AppSettings.isDecodeCoffee()) {
			try {
				if (text.startsWith(TextEncoder.altEncoder.getPrefix()) && text.endsWith(TextEncoder.altEncoder.getSuffix()))
					return formatDecoded(TextEncoder.altEncoder, text);
			} catch (Exception ignore) {}
			try {
				if (text.startsWith(TextEncoder.coffeeEncoder.getPrefix()) && text.endsWith(TextEncoder.coffeeEncoder.getSuffix()))
					return formatDecoded(TextEncoder.coffeeEncoder, text);
			} catch (Exception ignore) {}
		}
		if (AppSettings.isDecodeBeeCrypt())
			try {
				if (TextEncoder.beeCryptEncoder.isEncoded(text))
					return formatDecoded(TextEncoder.beeCryptEncoder, text);
			} catch (Exception ignore) {}
		if (AppSettings.isDecodeInvisible())
			try {
				if (TextEncoder.invisibleEncoder.isEncoded(text))
					return formatDecoded(TextEncoder.invisibleEncoder, text);
			} catch (Exception ignore) {}

		// AES text is decrypted only when the peer has a stored scheme, its third flag is true and
		// its type is SL_AES. Otherwise the original text is returned.
		if (text.startsWith(TextEncoder.aesEncoder.getPrefix()) && text.endsWith(TextEncoder.aesEncoder.getSuffix())) {
			Triple<EncodingType, String, Boolean> scheme = PeerEncodingStore.getPeerEncoding(msg.peerId);
			if (scheme != null && scheme.third) {
				switch (scheme.first) {
					case SL_AES:
						return TextEncoder.aesEncoder.decode(text, Base64.decode(scheme.second != null ? scheme.second : "", Base64.DEFAULT));
				}
			}
		}
		return text;
	}
}
