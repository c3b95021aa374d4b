/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

/**
 * One buffer of 16-bit little-endian samples.
 */
public class AudioChunk {
    private final byte[] data;
    private final int length;

    AudioChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * The largest absolute sample value in the chunk.
     */
    public double maxAmplitude() {
        int max = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
