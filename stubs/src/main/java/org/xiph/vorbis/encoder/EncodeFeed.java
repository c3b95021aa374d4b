/*
 * Stand-in for the libvorbis JNI recorder (package org.xiph.vorbis), which no package registry
 * serves and whose native encoder is not rebuilt here. Only the members VoiceRecorder calls.
 * It runs the feed as the real recorder does (start, read all PCM until stopped, stopEncoding,
 * stop), but encodes nothing: no Vorbis data is written, so the .ogg file stays empty.
 */
package org.xiph.vorbis.encoder;

public interface EncodeFeed {
    void start();

    long readPCMData(byte[] buffer, int amount);

    int writeVorbisData(byte[] buffer, int amount);

    void stopEncoding();

    void stop();
}
