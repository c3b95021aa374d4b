/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

public interface AudioRecordConfig {
    int source();

    int format();

    int channel();

    int frequency();

    class Default implements AudioRecordConfig {
        private final int source, format, channel, frequency;

        public Default(int audioSource, int audioEncoding, int channelMask, int frequency) {
            this.source = audioSource;
            this.format = audioEncoding;
            this.channel = channelMask;
            this.frequency = frequency;
        }

        @Override
        public int source() {
            return source;
        }

        @Override
        public int format() {
            return format;
        }

        @Override
        public int channel() {
            return channel;
        }

        @Override
        public int frequency() {
            return frequency;
        }
    }
}
