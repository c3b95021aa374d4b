package unnamed;

/**
 * Transcription of voice messages; a result would go into VoiceDecodeStore under the message's
 * stable id. The tree holds no recognition service or protocol, so none is made up here: a
 * request is only logged and no transcript arrives.
 */
public class SpeechRecognizer {

    public static void recognize(AudioMessage message) {
        Logger.log("sova-voice", "No speech recognition service for " + message.getStableId());
    }
}
