/*
 * Stand-in for the libvorbis JNI recorder (package org.xiph.vorbis), which no package registry
 * serves and whose native encoder is not rebuilt here. Only the members VoiceRecorder calls.
 * It runs the feed as the real recorder does (start, read all PCM until stopped, stopEncoding,
 * stop), but encodes nothing: no Vorbis data is written, so the .ogg file stays empty.
 */
package org.xiph.vorbis.recorder;

import android.os.Handler;

import org.xiph.vorbis.encoder.EncodeFeed;

public class VorbisRecorder {
    private final EncodeFeed feed;
    private final Handler handler;
    private volatile boolean running;

    public VorbisRecorder(EncodeFeed feed, Handler handler) {
        this.feed = feed;
        this.handler = handler;
    }

    /**
     * Reads the feed on a worker thread until it ends or stop() is called; the feed's stop()
     * then runs on the handler's thread.
     */
    public void start(long sampleRate, long channels, long bitrate) {
        running = true;
        new Thread(() -> {
            feed.start();
            byte[] buffer = new byte[4096];
            while (running && feed.readPCMData(buffer, buffer.length) > 0) {
            }
            feed.stopEncoding();
            handler.post(feed::stop);
        }, "vorbis").start();
    }

    public void stop() {
        running = false;
    }
}
