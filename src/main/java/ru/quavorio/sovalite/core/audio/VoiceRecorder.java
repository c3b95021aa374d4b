/*
 * Records microphone audio as 16-bit mono PCM at 44100 Hz into a temporary .pcm file in the cache
 * directory. On stop it either deletes that file or encodes it into a temporary Ogg Vorbis file.
 * startRecording() must come before stopRecording(); the recorder field carries the session
 * between them and is null after a failed start. While recording, the peak of each audio chunk is
 * passed to the attached RecordingView. The VoiceRecordedListener is called directly for a failed
 * start or a cancel, or from the encoder's stop callback once the whole raw file has been read.
 */
package ru.quavorio.sovalite.core.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;
import omrecorder.WriteAction;

import org.xiph.vorbis.encoder.EncodeFeed;
import org.xiph.vorbis.recorder.VorbisRecorder;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.RecordingView;

import unnamed.Logger;

public class VoiceRecorder {
    private boolean recording = false;
    private Recorder recorder;

    public boolean isRecording() {
        return recording;
    }

    private RecordingView view;

    private PullableSource createConfig() {
        // The raw microphone source is wrapped in noise suppression, then automatic gain control.
        return new PullableSource.AutomaticGainControl(new PullableSource.NoiseSuppressor(new PullableSource.Default(
                new AudioRecordConfig.Default(
                        MediaRecorder.AudioSource.MIC,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioFormat.CHANNEL_IN_MONO,
                        44100
                ))));
    }

    /**
     * Files of the latest session; each start makes a new raw file and each encoded stop a new ogg
     * file.
     */
    private File rawFile;
    private File oggFile;

    private File createRawFile() throws IOException {
        return File.createTempFile("voice", ".pcm", SVApp.instance.getCacheDir());
    }

    private File createOggFile() throws IOException {
        return File.createTempFile("voice", ".ogg", SVApp.instance.getCacheDir());
    }

    public void startRecording() {
        recording = true;
        Logger.log("sova-vrec", "Started!");
        try {
            // rawFile is assigned inline here and kept for stopRecording().
            this.recorder = OmRecorder.pcm(new PullTransport.Default(createConfig(), this::updateAmplitude, new WriteAction.Default()), rawFile = createRawFile());
            recorder.startRecording();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the flag is cleared again.
            recording = false;
            recorder = null;
        }
    }

    private void updateAmplitude(AudioChunk amplitude) {
        // Scales the chunk peak by 1/200: a peak of 4000 gives level 20.
        if (view != null) view.setLevel((float) (amplitude.maxAmplitude() / 200.0));
    }

    public void stopRecording(VoiceRecordedListener listener, boolean cancelled, boolean silent) {
        // Taken before encoding, so the reported time is the moment of stopping, not the end of
        // encoding.
        long stopTime = System.currentTimeMillis();
        recording = false;
        // A start that failed left no recorder: it is reported as a cancelled recording.
        if (recorder == null) {
            listener.onVoiceRecorded(null, null, null, true, stopTime, silent);
            return;
        }
        try {
            recorder.stopRecording();
            // A cancelled recording deletes the raw file and reports null files. Like a failed
            // start above, it passes silent through; the encoded path passes false.
            if (cancelled) {
                rawFile.delete();
                listener.onVoiceRecorded(null, null, null, cancelled, stopTime, silent);
                return;
            }
            oggFile = createOggFile();
            FileInputStream inputStream = new FileInputStream(rawFile);
            FileOutputStream outputStream = new FileOutputStream(oggFile);
            // The feed is created before the VorbisRecorder exists, so it reaches the encoder
            // through this reference, set right after construction.
            AtomicReference<VorbisRecorder> r = new AtomicReference<>();
            // Encoder callbacks are delivered through a handler on the calling thread's looper.
            VorbisRecorder recorder = new VorbisRecorder(new EncodeFeed() {
                @Override
                public void start() {
                }

                @Override
                public long readPCMData(byte[] buffer, int amount) {
                    int ready = 0;
                    try {
                        // Returns the number of bytes read; at end of file the encoder is stopped
                        // and 0 is returned.
                        ready = inputStream.read(buffer, 0, amount);
                        if (ready == -1) {
                            r.get().stop();
                            return 0;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return ready;
                }

                @Override
                public int writeVorbisData(byte[] buffer, int amount) {
                    try {
                        // Returns the count written, or 0 if the write fails.
                        outputStream.write(buffer, 0, amount);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return amount;
                }

                @Override
                public void stopEncoding() {
                }

                @Override
                public void stop() {
                    byte[] waveform = new byte[128];
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Both streams are closed and both files handed over; cancelled is always
                    // false here because the cancel path returned earlier.
                    listener.onVoiceRecorded(oggFile, rawFile, waveform, cancelled, stopTime, false);
                }
            }, new Handler(Looper.myLooper()));
            r.set(recorder);
            // Rate and channel count must match the capture settings above, since the .pcm file
            // has no header that records them.
            recorder.start(44100, 1, 128000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface VoiceRecordedListener {
        void onVoiceRecorded(File file, File raw, byte[] waveform, boolean cancelled, long time, boolean silent);
    }

    public void setView(RecordingView view) {
        this.view = view;
    }
}
