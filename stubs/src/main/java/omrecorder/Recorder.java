/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

public interface Recorder {
    void startRecording();

    /**
     * Returns once the recording thread has ended and the file is complete.
     */
    void stopRecording();
}
