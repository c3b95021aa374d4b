/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

import java.io.IOException;
import java.io.OutputStream;

public interface WriteAction {
    void execute(byte[] data, int length, OutputStream out) throws IOException;

    class Default implements WriteAction {
        @Override
        public void execute(byte[] data, int length, OutputStream out) throws IOException {
            out.write(data, 0, length);
        }
    }
}
