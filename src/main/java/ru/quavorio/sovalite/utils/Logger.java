/*
 * Keeps an in-memory list of timestamped log lines, fed by d and by a wrapped System.err, and
 * pushes each new line to registered listeners. init must run early: it installs the stderr
 * wrapper and a crash handler. When logging is enabled in Prefs, that handler dumps the buffer to
 * a file in the app's private logs directory before passing the crash on. On export, account
 * access tokens and the long-poll key are replaced with placeholders.
 */
package ru.quavorio.sovalite.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.im.LongPollService;

/**
 * Debugging and logging utils
 */
public class Logger {

    /**
     * Grows for the life of the process; getLogsBuffer hands out this same list.
     */
    private static List<String> logsBuffer = new ArrayList<>();

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy-HH:mm:ss");

    /**
     * Each listener is called synchronously from addBufferLine, on whichever thread logged the
     * line.
     */
    public static List<LogUpdateListener> logUpdateListeners = new LinkedList<>();

    public static void init() {
        // Only println(Object) is intercepted; the line reaches the real stderr first and is
        // buffered as E only when logs are enabled.
        System.setErr(new PrintStream(System.err) {
            @Override
            public void println(Object object) {
                super.println(object);
                if (Prefs.isLogsEnabled())
                    addBufferLine("E", String.valueOf(object));
            }
        });
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Prints the trace and writes the buffer before delegating, because the previous handler
        // may end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (Prefs.isLogsEnabled()) {
                throwable.printStackTrace();
                writeLogs();
            }
            defaultHandler.uncaughtException(thread, throwable);
        });
    }

    /**
     * Each line has every account token and the long-poll key replaced, then is written as UTF-8
     * with a trailing newline.
     */
    public static void writeLogsToFile(File outFile) throws IOException {
        List<String> tokens = new ArrayList<>();
        for (Account acc : AccountsManager.getAccountsReference()) {
            tokens.add(acc.accessToken);
        }
        FileOutputStream ostream = new FileOutputStream(outFile);
        for (String s : logsBuffer) {
            for (String token : tokens)
                s = s.replace(token, "<access_token>");
            s = s.replace(LongPollService.longPollKey, "<lp_key>");
            ostream.write((s + "\n").getBytes("UTF-8"));
        }
        ostream.close();
    }

    private static void writeLogs() {
        // The file is named by the current time in milliseconds; its path is saved as the last
        // crash log only when writing succeeded.
        File outFile = new File(SVApp.instance.getDir("logs", Context.MODE_PRIVATE), System.currentTimeMillis() + ".log");
        try {
            writeLogsToFile(outFile);
            Prefs.setLastCrashLog(outFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void d(String tag, String message) {
        if (Prefs.isLogsEnabled())
            addBufferLine("D", message);
    }

    private static void addBufferLine(String letter, String message) {
        // Produces lines like "[D/timestamp] text", with the timestamp in the dateFormat pattern.
        message = String.format("[%s/%s] %s", letter, dateFormat.format(new Date(System.currentTimeMillis())), message);
        logsBuffer.add(message);
        for (LogUpdateListener listener : logUpdateListeners)
            listener.onNewLine(message);
    }

    public static List<String> getLogsBuffer() {
        return logsBuffer;
    }

    public interface LogUpdateListener {
        void onNewLine(String line);
    }
}
