/*
 * Records raw PCM chunks to a file on a background thread. Callers hand chunks to dumpData, which
 * copies each one into a new input buffer under syncObject and wakes the writer thread. The writer
 * thread moves pending input buffers into write buffers, writes them to the file and marks both
 * free. The constructor starts the thread, which opens the file; stop asks it to finish, waits for
 * it and closes the stream, so dumpData must not be called after stop.
 */
package ru.pelraro.voip2;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PcmWriter implements Runnable {
    /**
     * Filled by callers of dumpData and drained by the writer thread; both sides touch it only
     * while holding syncObject.
     */
    private final List<PcmBuffer> inputBuffers = new ArrayList<>();
    private final List<PcmBuffer> writeBuffers = new ArrayList<>();
    private final Object syncObject = new Object();
    private String filePath;
    private Thread writerThread;
    private FileOutputStream outputStream;
    int bytesWritten;
    /**
     * Total bytes accepted by dumpData since the last stop; checked against the size cap there.
     */
    private int bytesDumped;
    /**
     * Volatile so the writer thread sees stop() at the top of run and in the loop condition.
     */
    private volatile boolean stopRequested;

    PcmWriter(String path){
        writerThread = new Thread(this, "PcmWriter.Thread this=" + this);
        filePath = path;
        stopRequested = false;
        // The file is opened on this new thread, so dumpData returns false until outputStream has
        // been assigned.
        writerThread.start();
    }

    public void run() {
        try {
            outputStream = new FileOutputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If stop() already ran, exit without entering the loop.
        if(stopRequested) {
            return;
        }

        // The lock is held for the whole loop and released only inside wait(), so dumpData callers
        // block while a batch is copied and written.
        synchronized (syncObject) {
            try {
                // Runs until stop() is requested and every pending buffer has been written.
                while (!stopRequested || hasPendingBuffers(inputBuffers)) {
                if(!hasPendingBuffers(inputBuffers)) {
                    // Woken by the notify in dumpData or stop; the loop condition is rechecked
                    // after the batch.
                    syncObject.wait();
                }
                for(PcmBuffer inputBuffer : inputBuffers) {
                    if(!inputBuffer.isFree()) {
                        PcmBuffer writeBuffer = acquireWriteBuffer();
                        writeBuffer.copyFrom(inputBuffer);
                        // Freeing the input buffer here keeps hasPendingBuffers false once
                        // everything has been handed to a write buffer.
                        inputBuffer.release();
                    }

                }

                int len = 0;
                for(PcmBuffer writeBuffer : writeBuffers) {
                    if(!writeBuffer.isFree()) {
                        byte[] bytes = writeBuffer.getData();
                        len += bytes.length;
                        outputStream.write(bytes);
                        outputStream.flush();
                        writeBuffer.release();
                    }
                }

                // Package-visible running total of bytes actually written to the file.
                bytesWritten += len;
                Log.log("pcm_writer", "bytes writen =" +len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean dumpData(byte[] data, int length) {
        // Refuses the chunk if it would push the total past the cap; e.g. 1,535,000 already dumped
        // plus 2,000 more gives 1,537,000, so false is returned and nothing is queued.
        final boolean maxCap = bytesDumped + length > 1536000;
        if (maxCap || outputStream == null) {
            return false;
        }
        synchronized (syncObject) {
            PcmBuffer buffer = acquireInputBuffer();
            buffer.fill(data, length);
            bytesDumped += length;
            Log.log("pcm_writer", "dumped " + bytesDumped + " bytes");
            // Wakes the writer thread if it is waiting for data.
            syncObject.notify();
            return true;
        }
    }

    private PcmBuffer acquireInputBuffer() {
        return acquireFreeBuffer(inputBuffers);
    }

    private PcmBuffer acquireWriteBuffer() {
        return acquireFreeBuffer(writeBuffers);
    }

    /**
     * Walks the list while buffers are busy, then appends a new free buffer and returns it, so
     * each call adds one entry to the list.
     */
    private PcmBuffer acquireFreeBuffer(List<PcmBuffer> buffers){
        Iterator<PcmBuffer> it = buffers.iterator();
        while (it.hasNext() && !it.next().isFree()) {
        }

        PcmBuffer result = new PcmBuffer();
        buffers.add(result);

        return result;
    }

    private boolean hasPendingBuffers(List<PcmBuffer> buffers){
        for(PcmBuffer buf : buffers) {
            if (!buf.isFree()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is set under the lock, so the writer either sees it before waiting or is woken by
     * this notify; it still drains pending buffers before run returns. Join first so the stream is
     * closed only after the last write. Resetting bytesDumped restarts the size cap for the next
     * session.
     */
    public void stop() {
        synchronized (syncObject) {
            syncObject.notify();
            stopRequested = true;
            bytesDumped = 0;
        }
        try {
            writerThread.join();
        } catch (InterruptedException e) {
            Log.log("pcm_writer", e.getMessage());
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class PcmBuffer {
        private boolean free;
        private byte[] data;

        public PcmBuffer(){
            free = true;
        }

        public boolean isFree() {
            return free;
        }

        public void fill(byte[] data, int length) {
            // Reallocates only when the existing array is missing or too small, so a larger array
            // is kept as is.
            if(this.data == null || length > this.data.length) {
                this.data = new byte[length];
            }
            System.arraycopy( data, 0, this.data, 0, length);
            free = false;
        }

        public void copyFrom(PcmBuffer other) {
            if(!other.isFree()) {
                // Copies the other buffer's whole backing array, not just its last filled length.
                fill(other.data, other.data.length);
            }
        }

        public void release() {
            free = true;
        }

        public byte[] getData() {
            return data;
        }
    }
}
