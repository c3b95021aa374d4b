/*
 * Writes diagnostic text to the Android log and, once a directory is set, appends it to voip.log
 * in that directory. It also keeps a short in-memory copy for later retrieval and can dump raw PCM
 * audio to a separate file. A single lazily created instance holds the file streams, buffer and
 * start time, while the static enabled flag gates output. setDirectory must succeed before log,
 * writePcm or the file write do anything. The file is opened on the first write, and a failed open
 * is not retried.
 */
package ru.pelraro.voip2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log implements Printer {

    /**
     * In-memory copy filled by logAndRecord; a StringBuffer, so each append is synchronized across
     * threads.
     */
    private final StringBuffer logBuffer = new StringBuffer();

    private String logDirectory;
    private FileOutputStream logStream;
    private OutputStreamWriter logWriter;
    private PcmWriter pcmWriter;
    /**
     * Latches after the first failed open, so later writes return without retrying.
     */
    private boolean openFailed;

    /**
     * Reference point for the elapsed milliseconds printed on each file and buffer line.
     */
    private final long startTimeMs = SystemClock.elapsedRealtime();

    /**
     * Double-checked locking over the volatile mInstance. The unsynchronized read serves the
     * common case, and the second read inside the lock keeps two threads from each creating an
     * instance.
     */
    public static Log getInstance() {
        Log result = mInstance;
        if (result == null) {
            synchronized (Log.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new Log();
                }
            }
        }
        return result;
    }

    /**
     * A null or uncreatable directory leaves path null and turns logging off; an existing or newly
     * created one turns it on.
     */
    public static void setDirectory(final String directory) {
        String path = null;
        // use the directory only if it exists or can be created
        try {
            File dir = new File(directory);
            if (dir.exists() || dir.mkdirs()) {
                path = directory;
            }
        } catch (Throwable e) { /* Do Nothing */ }
        Log.getInstance().logDirectory = path;
        enabled = path != null;
    }

    @SuppressLint("SimpleDateFormat")
    private static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
        return sdf.format(new Date());
    }

    private boolean openLogFile() {
        if (!enabled) {
            return false;
        }

        if (logStream != null) {
            return true;
        }

        if (openFailed) {
            return false;
        }

        // Opens in append mode, so lines from earlier sessions are kept and each open adds a
        // header with the device model and a timestamp.
        String logName = logDirectory + "/voip.log";
        try {
            File logFile = new File(logName);
            logStream = new FileOutputStream(logFile, true);
            logWriter = new OutputStreamWriter(logStream);
            logWriter.append("created for: ")
                    .append(Build.MODEL)
                    .append("\n")
                    .append(timestamp())
                    .append("\n");
        } catch (Throwable e) {
            if (enabled) {
                android.util.Log.e(logTag, "failed to open file: logName=" + logName);
            }
            openFailed = true;
            logWriter = null;
            logStream = null;
        }

        return !openFailed;
    }

    public static void startPcmRecording() {
        if (enabled) {
            // Names the capture by the current local time, in the same directory as voip.log.
            String fileName = getInstance().logDirectory + "/" + timestamp() + ".pcm";
            getInstance().pcmWriter = new PcmWriter(fileName);
        }
    }

    public static void writePcm(final byte[] buffer, int sz) {
        if (enabled) {
            if (getInstance().pcmWriter != null) {
                getInstance().pcmWriter.dumpData(buffer, sz);
            }
        }
    }

    public static void stopPcmRecording() {
        if (enabled) {
            if (getInstance().pcmWriter != null) {
                getInstance().pcmWriter.stop();
            }
        }
    }

    public static void log(final String tag, final String text) {
        if (enabled) {
            android.util.Log.e(logTag, tag + ": " + text);
            getInstance().writeToFile(tag, text);
        }
    }

    public static void logAndRecord(final String tag, final String text) {
        log(tag, text);
        // The cap is checked before appending, so the buffer can pass 256 characters by one whole
        // line. At 250 characters a 100-character line brings it to 350, and every later call
        // stops here until clearLogText.
        if (getInstance().logBuffer.length() > 256) {
            return;
        }
        long elapsedMs = getInstance().elapsedSinceStart();
        getInstance().logBuffer.append(tag)
                .append(" (").append(elapsedMs).append(") ")
                .append(text).append("\n");
    }

    public static String getLogText() {
        return getInstance().logBuffer.toString();
    }

    public static void clearLogText() {
        getInstance().logBuffer.setLength(0);
    }

    @Override
    public void println(String x) {
        log("printer", x);
    }

    // impl

    private long elapsedSinceStart() {
        return SystemClock.elapsedRealtime() - startTimeMs;
    }

    /**
     * Each line has the form tag (elapsedMs) text and is flushed right away. Write errors are
     * reported to the Android log, and the stream stays open for later lines.
     */
    private void writeToFile(final String tag, final String text) {
        if (openFailed || !openLogFile()) {
            return;
        }

        try {
            StringBuilder line = new StringBuilder();
            logWriter.append(line
                    .append(tag)
                    .append(" (").append(elapsedSinceStart()).append(") ")
                    .append(text)
                    .append("\n"));
            logWriter.flush();
        } catch (Throwable e) {
            if (enabled) {
                android.util.Log.e(logTag, "failed to write data!");
            }
        }
    }

    /**
     * Set only by setDirectory and false by default, so nothing is logged before a usable
     * directory is given.
     */
    private static boolean enabled = false;
    private static String logTag = "voip@logger";
    private static volatile Log mInstance;

}
