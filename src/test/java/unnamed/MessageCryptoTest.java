/*
 * Round-trips a mixed Cyrillic and Latin text through MessageCrypto: encodeWithScheme takes a
 * scheme triple of type, key and a flag, and decodeMessage takes a Message2 whose peerId selects
 * the key stored for that peer. A successful decode returns the text with a space and a fixed
 * marker character appended, while text it cannot decode comes back unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quavorio.sovalite.core.AppSettings;

/**
 * The chat sends a text through MessageCrypto.encodeWithScheme with the peer's scheme from PeerEncodingStore, and
 * shows a received one through MessageCrypto.decodeMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCryptoTest {
    private static final String TEXT = "Встреча at 7, bring the map!";

    /**
     * Builds an incoming message with only the peer and the text set, all that decodeMessage is
     * given here.
     */
    private static Message2 received(int peerId, String text) {
        Message2 msg = new Message2();
        msg.peerId = peerId;
        msg.text = text;
        return msg;
    }

    @Test
    public void textEncodedWithAPeersKeyDecodesBackForThatPeer() {
        // A fixed 32-byte key from a formula, so each run uses the same one; it is stored
        // Base64-encoded as peer 2's setting.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 + 1);
        PeerEncodingStore.setPeerEncoding(2, MessageCrypto.EncodingType.SL_AES, Base64.encodeToString(key, Base64.NO_WRAP), true);

        String sent = MessageCrypto.encodeWithScheme(TEXT, PeerEncodingStore.getPeerEncoding(2));
        assertNotEquals(TEXT, sent);
        // Checks that the plain words do not survive readable in what is sent.
        assertEquals(-1, sent.indexOf("map"));
        assertEquals(TEXT + " \ud83d\udd12", MessageCrypto.decodeMessage(received(2, sent)));
        // a peer without that key gets the text as it came
        assertEquals(sent, MessageCrypto.decodeMessage(received(3, sent)));
    }

    @Test
    public void keylessSchemesDecodeBackWhileTheirDecodingIsOn() {
        for (MessageCrypto.EncodingType type : new MessageCrypto.EncodingType[]{MessageCrypto.EncodingType.VTBASE64,
                MessageCrypto.EncodingType.COFFEE, MessageCrypto.EncodingType.BEECRYPT, MessageCrypto.EncodingType.INVISIBLE}) {
            // Keyless schemes get a null key; each one must change the text and still decode back
            // with the marker appended.
            String sent = MessageCrypto.encodeWithScheme(TEXT, new Triple<>(type, null, true));
            assertNotEquals(type.name(), TEXT, sent);
            assertEquals(type.name(), TEXT + " \ud83d\udd12", MessageCrypto.decodeMessage(received(2, sent)));
        }
        // Turning the decodeInvisible preference off, committed synchronously, makes INVISIBLE
        // text come back exactly as sent.
        AppSettings.getPrefs().edit().putBoolean("decodeInvisible", false).commit();
        String sent = MessageCrypto.encodeWithScheme(TEXT, new Triple<>(MessageCrypto.EncodingType.INVISIBLE, null, true));
        assertEquals(sent, MessageCrypto.decodeMessage(received(2, sent)));
    }
}
