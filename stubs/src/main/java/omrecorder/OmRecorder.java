/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class OmRecorder {

    /**
     * A recorder that writes the raw PCM of the transport into the file.
     */
    public static Recorder pcm(PullTransport transport, File file) {
        return new Recorder() {
            private Thread thread;

            @Override
            public void startRecording() {
                thread = new Thread(() -> {
                    try (OutputStream out = new FileOutputStream(file)) {
                        transport.start(out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }, "omrecorder");
                thread.start();
            }

            @Override
            public void stopRecording() {
                transport.stop();
                try {
                    if (thread != null)
                        thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
}
