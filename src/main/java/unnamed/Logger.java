/*
 * Writes lines to logcat and, while logs are enabled, also appends a tagged, timestamped copy to a
 * shared in-memory list and passes it to every registered listener. init has to run once at
 * start-up: it wraps System.err so println(Object) output is copied as "E" lines, and installs an
 * uncaught-exception handler that dumps the list to a crash file before handing the crash on.
 * saveTo writes the list out with account tokens and the long-poll key masked.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

/**
 * Logcat output, plus an in-memory copy of the lines while logs are enabled (AppSettings
 * logsEnabled), saved to a file when an uncaught exception occurs (AppSettings lastCrashLog).
 */
public class Logger {
    /**
     * Grows without a limit while logs are enabled; additions go through the synchronized addLine.
     */
    private static final List<String> lines = new ArrayList<>();
    /**
     * Listeners are called on the thread that added the line, while addLine's lock is held.
     */
    public static List<LogListener> listeners = new LinkedList<>();

    public static void init() {
        // Only println(Object) is overridden, so other print calls on System.err reach the stream
        // without being copied.
        System.setErr(new PrintStream(System.err) {
            @Override
            public void println(Object x) {
                super.println(x);
                if (AppSettings.isLogsEnabled()) addLine("E", String.valueOf(x));
            }
        });
        // Saved before replacement so the previous handler still runs after the crash log is
        // written.
        Thread.UncaughtExceptionHandler defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (AppSettings.isLogsEnabled()) {
                e.printStackTrace();
                writeCrashLog();
            }
            if (defaultUncaughtHandler != null) defaultUncaughtHandler.uncaughtException(t, e);
        });
    }

    public static void log(String tag, String text) {
        Log.i(tag, text);
        if (AppSettings.isLogsEnabled()) addLine("I", text);
    }

    /**
     * Unlike log, nothing reaches logcat either when logs are disabled.
     */
    public static void d(String tag, String text) {
        if (AppSettings.isLogsEnabled()) {
            Log.d(tag, text);
            addLine("D", text);
        }
    }

    public static void debug(String tag, String text) {
        d(tag, text);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
        // The copy holds only the throwable's toString and its top stack frame, not the whole
        // trace.
        if (AppSettings.isLogsEnabled()) addLine("E", t + (t.getStackTrace().length > 0 ? ", stacktrace: " + t.getStackTrace()[0] : ""));
    }

    /**
     * The live list of lines, "[tag/dd.MM.yy-HH:mm:ss] text".
     */
    public static List<String> getLines() {
        return lines;
    }

    /**
     * Every account's token and the long-poll key are masked in the written lines.
     */
    public static void saveTo(File file) throws IOException {
        // Tokens are gathered once, before any line is written.
        List<String> tokens = new ArrayList<>();
        for (AccountInfo account : AccountManager.getAccounts())
            tokens.add(account.token);
        try (FileOutputStream os = new FileOutputStream(file)) {
            for (String line : lines) {
                // Null and empty tokens are skipped, because replacing an empty string would
                // insert the mask between every character.
                for (String token : tokens)
                    if (token != null && !token.isEmpty()) line = line.replace(token, "<access_token>");
                if (LongPollManager.key != null) line = line.replace(LongPollManager.key, "<lp_key>");
                os.write((line + "\n").getBytes("UTF-8"));
            }
        }
    }

    private static void writeCrashLog() {
        // Named by the current time in milliseconds, in the app-private "logs" directory.
        File file = new File(SVApp.instance.getDir("logs", Context.MODE_PRIVATE), System.currentTimeMillis() + ".log");
        try {
            saveTo(file);
            // The path is recorded only after the file was written; a failed write leaves the
            // previous value.
            AppSettings.setLastCrashLog(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static synchronized void addLine(String tag, String text) {
        String line = String.format("[%s/%s] %s", tag, SVApp.formatDate("dd.MM.yy-HH:mm:ss", System.currentTimeMillis()), text);
        lines.add(line);
        for (LogListener listener : listeners)
            listener.onLogAdded(line);
    }

    public interface LogListener {
        void onLogAdded(String line);
    }
}
