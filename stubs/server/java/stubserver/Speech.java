/*
 * Stand-in for the speech service that transcribes voice messages (api.wit.ai/speech, AppSettings speechUrl; it can't
 * be had here), served by StubServer at /speech. It recognises no words: the transcript it answers ({"_text": ...})
 * tells what it received, the length of the posted audio: in seconds for a WAV (the stand-in's voice messages are), in
 * bytes for anything else.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Speech {
    private Speech() {
    }

    static JSONObject transcript(byte[] audio) throws JSONException {
        ByteBuffer wav = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        boolean isWav = audio.length >= 44 && new String(audio, 0, 4).equals("RIFF") && new String(audio, 8, 4).equals("WAVE");
        // the header's byte rate and the data chunk's size
        String length = isWav ? wav.getInt(40) / wav.getInt(28) + " seconds" : audio.length + " bytes";
        return new JSONObject().put("_text", "A voice message of " + length);
    }
}
