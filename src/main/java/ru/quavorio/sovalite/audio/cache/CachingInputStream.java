/*
 * Passes reads through from a source stream while copying each byte read through read(byte[], int,
 * int) into a cache file, sixteen bytes at a time. Closing after the source has reported end of
 * stream marks the track cached with the file's URI and saves it through MusicCache. Closing
 * before that deletes the partial file.
 */
package ru.quavorio.sovalite.audio.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.quavorio.sovalite.audio.api.objects.MusicTrack;

public class CachingInputStream extends FilterInputStream {
    private FileOutputStream fos;
    private MusicTrack track;
    private File file;
    /**
     * Holds bytes not yet written; off is the next free slot, 0 to 15.
     */
    private byte[] buffer = new byte[16];
    private int off, bytesRead;
    private boolean complete;

    public CachingInputStream(InputStream in, MusicTrack track, File file) throws FileNotFoundException {
        super(in);
        // Creates missing parent directories; FileOutputStream truncates any existing file at that
        // path.
        file.getParentFile().mkdirs();
        fos = new FileOutputStream(file);
        this.track = track;
        this.file = file;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytes = super.read(b, off, len);
        if (bytes == -1) {
            // Reaching end of stream is what lets close() keep the file.
            complete = true;
            return -1;
        }
        // Copy the bytes read into the 16-byte buffer, writing it to the cache file when full
        for (int i = off; i < off + bytes; i++) {
            byte bt = b[i];
            buffer[this.off] = bt;
            // Slot 15 filled means 16 bytes are ready, so the whole buffer is written.
            if (this.off == 15) {
                flushInternal();
                this.off = 0;
                for (int j = 0; j < buffer.length; j++)
                    buffer[j] = 0;
            } else {
                this.off++;
            }
        }
        return bytes;
    }

    private void flushInternal() {
        try {
            fos.write(buffer);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Writes the leftover partial buffer: 40 bytes read leaves off at 8 after two full
        // flushes.
        fos.write(buffer, 0, off);
        fos.flush();
        fos.close();
        if (!complete) {
            file.delete();
            return;
        }
        track.cached = true;
        track.cacheUri = Uri.parse("file://" + file.getAbsolutePath());
        MusicCache.updateTrack(track);
    }
}
