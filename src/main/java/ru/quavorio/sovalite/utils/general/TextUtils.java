/*
 * Text helpers: sharing through a chooser, copying to the clipboard with a toast, compacting
 * counts, joining, random strings and m:ss durations. truncateIfNeeded pairs shouldTruncate, which
 * applies the preference and the 300-character or 5-newline limits, with truncate.
 */
package ru.quavorio.sovalite.utils.general;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.Prefs;

// Methods for formatting/manipulating with strings
public class TextUtils implements Constants {
    private static final String RAND_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public static void shareText(Activity activity, CharSequence text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, SVApp.instance.getResources().getString(R.string.share_using)));
    }

    public static void copyTextToClipboard(CharSequence text) {
        ClipboardManager manager = (ClipboardManager)SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("sova", text));
        Toast.makeText(SVApp.instance, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps one decimal with DecimalFormat's half-even rounding and the default locale's
     * separator: 1500 gives 1.5K, 1234567 gives 1.2M, and 999999 rounds 999.999 up to 1000K.
     * Values below 1000, negatives included, print as is.
     */
    public static String truncateNumber(int n) {
        if (n >= 1000000) {
            return decimalFormat.format(n / 1000000f) + "M";
        } else if (n >= 1000) {
            return decimalFormat.format(n / 1000f) + "K";
        } else {
            return String.valueOf(n);
        }
    }

    /**
     * The joiner is added only once the builder is non-empty, so leading elements that print as
     * empty get no separator: ["", "a"] with "," gives "a".
     */
    public static String join(List<Object> texts, String joiner) {
        StringBuilder s = new StringBuilder();
        for (Object o : texts) {
            if (s.length() > 0)
                s.append(joiner);
            s.append(o);
        }
        return s.toString();
    }

    public static String joinI(List<Integer> texts, String joiner) {
        StringBuilder s = new StringBuilder();
        for (Object o : texts) {
            if (s.length() > 0)
                s.append(joiner);
            s.append(o);
        }
        return s.toString();
    }

    public static String join(Object[] texts, String joiner) {
        StringBuilder s = new StringBuilder();
        for (Object o : texts) {
            if (s.length() > 0)
                s.append(joiner);
            s.append(o);
        }
        return s.toString();
    }

    public static String truncate(String str, int len, int lines) {
        if (str.length() > len) {
            return str.substring(0, len) + "...";
        } else {
            int linesNow = 0;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '\n') {
                    linesNow++;
                    if (linesNow == lines) {
                        return str.substring(0, i - 1) + "...";
                    }
                }
            }
            return str;
        }
    }

    public static String truncateIfNeeded(String string) {
        if (shouldTruncate(string)) {
            return truncate(string, 300, 6);
        } else {
            return string;
        }
    }

    public static boolean shouldTruncate(CharSequence text) {
        if (!Prefs.doTruncate()) return false;
        int linesCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                linesCount++;
            }
        }
        return text.length() > 300 || linesCount > 5;
    }

    /**
     * 62 is the length of RAND_CHARS, so every character can be picked; a length of 0 gives an
     * empty string.
     */
    public static String generateString(int length) {
        SecureRandom random = new SecureRandom();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = RAND_CHARS.charAt(random.nextInt(62));
        }
        return new String(chars);
    }

    /**
     * Reads duration as seconds and never folds minutes into hours: 125 gives 2:05 and 3725 gives
     * 62:05.
     */
    public static String formatDuration(int duration) {
        return String.format(Locale.getDefault(), "%d:%02d", duration / 60, duration % 60);
    }
}
