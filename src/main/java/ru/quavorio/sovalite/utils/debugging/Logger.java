/*
 * Keeps an in-memory log buffer fed by d, e and System.err, mirrors each line to logcat and to
 * listeners, and writes the buffer to a private file when an uncaught exception occurs. init
 * installs both hooks. The crash handler dumps the buffer through writeLogs and then passes the
 * crash to the previous default handler. Most buffering depends on Prefs.isLogsEnabled at the
 * moment of each call.
 */
package ru.quavorio.sovalite.utils.debugging;

import android.annotation.SuppressLint;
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
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.im.LongPoll;

public class Logger {
    /**
     * Grows for the whole process lifetime and is shared by all callers.
     */
    private static List<String> logsBuffer = new ArrayList<>();
    @SuppressLint("SimpleDateFormat")
    public static List<LogUpdateListener> logUpdateListeners = new LinkedList<>();

    public static void init() {
        // Only calls that resolve to println(Object) are mirrored into the buffer; the other print
        // and println overloads reach the original stream unbuffered.
        System.setErr(new PrintStream(System.err) {
            @Override
            public void println(Object x) {
                super.println(x);
                if (Prefs.isLogsEnabled()) addBufferLine("E", String.valueOf(x));
            }
        });
        Thread.UncaughtExceptionHandler defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (Prefs.isLogsEnabled()) {
                e.printStackTrace();
                writeLogs();
            }
            defaultUncaughtHandler.uncaughtException(t, e);
        });
    }

    /**
     * Before each line is written as UTF-8 with a trailing newline, every account's access token
     * and the LongPoll key are replaced by placeholders.
     */
    public static void writeLogsToFile(File file) throws IOException {
        List<String> tokens = new ArrayList<>();
        for (Account acc : AccountsManager.getAccountsReference())
            tokens.add(acc.accessToken);
        FileOutputStream os = new FileOutputStream(file);
        for (String line : logsBuffer) {
            for (String token : tokens)
                line = line.replace(token, "<access_token>");
            line = line.replace(LongPoll.longPollKey, "<lp_key>");
            os.write((line + "\n").getBytes("UTF-8"));
        }
        os.close();
    }

    private static void writeLogs() {
        // The file is named by the current time in milliseconds inside the app's private "logs"
        // directory, and its path is stored as the last crash log only if writing succeeds.
        File file = new File(SVApp.instance.getDir("logs", Context.MODE_PRIVATE), System.currentTimeMillis() + ".log");
        try {
            writeLogsToFile(file);
            Prefs.setLastCrashLog(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void d(String tag, String text) {
        if (Prefs.isLogsEnabled()) Log.d(tag, text);
        if (Prefs.isLogsEnabled()) addBufferLine("D", text);
    }

    /**
     * Logcat output and the stack trace print whatever the setting; the buffered line keeps only
     * the message and the top stack frame.
     */
    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()));
        t.printStackTrace();
        if (Prefs.isLogsEnabled()) addBufferLine("E", t.getMessage() + ", stacktrace: " + t.getStackTrace()[0]);
    }

    private static void addBufferLine(String tag, String text) {
        // Prefixes the tag and a dd.MM.yy-HH:mm:ss timestamp, then notifies the listeners
        // synchronously in list order.
        String line = String.format("[%s/%s] %s", tag, SVApp.formatDate("dd.MM.yy-HH:mm:ss", System.currentTimeMillis()), text);
        logsBuffer.add(line);
        for (LogUpdateListener listener : logUpdateListeners)
            listener.onNewLine(line);
    }

    public static List<String> getLogsBuffer() {
        return logsBuffer;
    }

    public interface LogUpdateListener {
        void onNewLine(String line);
    }
}
