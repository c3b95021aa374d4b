/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pulls buffers from the source until stopped, writes each and hands a copy to the listener on
 * the main thread.
 */
public interface PullTransport {
    void start(OutputStream out) throws IOException;

    void stop();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk chunk);
    }

    class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private final WriteAction writeAction;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean pulling;

        public Default(PullableSource source, OnAudioChunkPulledListener listener, WriteAction writeAction) {
            this.source = source;
            this.listener = listener;
            this.writeAction = writeAction;
        }

        @Override
        public void start(OutputStream out) throws IOException {
            AudioRecord record = source.open();
            byte[] buffer = new byte[source.bufferSize()];
            pulling = true;
            record.startRecording();
            try {
                while (pulling) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read <= 0)
                        continue;
                    if (listener != null) {
                        AudioChunk chunk = new AudioChunk(buffer.clone(), read);
                        mainHandler.post(() -> listener.onAudioChunkPulled(chunk));
                    }
                    writeAction.execute(buffer, read, out);
                }
            } finally {
                record.stop();
                record.release();
            }
        }

        @Override
        public void stop() {
            pulling = false;
        }
    }
}
