/*
 * Stand-in for the OmRecorder library (package omrecorder), which no package registry serves.
 * Only the members this app calls (VoiceRecorder). It records for real: 16-bit PCM from
 * android.media.AudioRecord, pulled on a worker thread into a file.
 */
package omrecorder;

import android.media.AudioRecord;

/**
 * A microphone source. Default opens the AudioRecord; the wrappers attach the platform's noise
 * suppressor or gain control to its session when the device has them.
 */
public interface PullableSource {
    AudioRecord open();

    int bufferSize();

    class Default implements PullableSource {
        private final AudioRecordConfig config;

        public Default(AudioRecordConfig config) {
            this.config = config;
        }

        @Override
        public int bufferSize() {
            return Math.max(AudioRecord.getMinBufferSize(config.frequency(), config.channel(), config.format()), 4096);
        }

        @Override
        public AudioRecord open() {
            return new AudioRecord(config.source(), config.frequency(), config.channel(), config.format(), bufferSize());
        }
    }

    class NoiseSuppressor implements PullableSource {
        private final PullableSource source;

        public NoiseSuppressor(PullableSource source) {
            this.source = source;
        }

        @Override
        public int bufferSize() {
            return source.bufferSize();
        }

        @Override
        public AudioRecord open() {
            AudioRecord record = source.open();
            if (android.media.audiofx.NoiseSuppressor.isAvailable())
                android.media.audiofx.NoiseSuppressor.create(record.getAudioSessionId());
            return record;
        }
    }

    class AutomaticGainControl implements PullableSource {
        private final PullableSource source;

        public AutomaticGainControl(PullableSource source) {
            this.source = source;
        }

        @Override
        public int bufferSize() {
            return source.bufferSize();
        }

        @Override
        public AudioRecord open() {
            AudioRecord record = source.open();
            if (android.media.audiofx.AutomaticGainControl.isAvailable())
                android.media.audiofx.AutomaticGainControl.create(record.getAudioSessionId());
            return record;
        }
    }
}
