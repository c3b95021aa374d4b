/*
 * Collects the specific engine errors as static nested subclasses of Voip2.VoipException, so
 * catching VoipException catches all of them. Every subclass except InitError passes a fixed
 * message. InitError prefixes the caller's details with "InitError ", so details "x" produce the
 * message "InitError x".
 */
package ru.pelraro.voip2;

public class VoipException2 {

    public static class NoNeonInstructionSet extends Voip2.VoipException {
        public NoNeonInstructionSet() {
            super("Load native library error: no neon instruction set!");
        }
    }

    public static class LoadLibrary extends Voip2.VoipException {
        public LoadLibrary() {
            super("Load native VoIP library error!");
        }
    }

    public static class InitError extends Voip2.VoipException {
        public InitError(String details) {
            super("InitError " + details);
        }
    }

    public static class CreateError extends Voip2.VoipException {
        public CreateError() {
            super("CreateError");
        }
    }

    public static class PermissionDeniedRecordAudio extends Voip2.VoipException {
        public PermissionDeniedRecordAudio() {
            super("PermissionDeniedRecordAudio");
        }
    }

    public static class PermissionDeniedRecordVideo extends Voip2.VoipException {
        public PermissionDeniedRecordVideo() {
            super("PermissionDeniedRecordVideo");
        }
    }

}
