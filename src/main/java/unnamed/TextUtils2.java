/*
 * Text helpers for sharing, the clipboard, and formatting sizes, counts and durations, plus joins
 * and truncation of long post text. Truncation only happens when the truncate-posts setting is on.
 * shortenText first asks isLongText, then cuts with truncateLines at 300 characters and 6 lines.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.AppSettings;

public class TextUtils2 implements ApiConstants {
    /**
     * Shared by formatCount: at most one decimal place, with a trailing zero dropped.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public static void shareText(Activity activity, CharSequence url) {
        // Send Intent
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        // Always shows a chooser titled share_intent_title, unlike ShareUtils.shareText.
        activity.startActivity(Intent.createChooser(share, SVApp.instance.getResources().getString(R.string.share_intent_title)));
    }

    public static String formatBytes(long bytes) {
        // Zero or a negative value returns "0" with no unit, which also keeps log10 away from 0.
        if (bytes <= 0) return "0";
        String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is floor(log base 1024 of bytes). For example, 1536 gives 1, and 1536 / 1024
        // = 1.5 is shown as "1.5 kB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("sova", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(SVApp.instance, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example, 1500000 gives "1.5M", and 1250 gives 1.25, which DecimalFormat's half-even
     * rounding shows as "1.2K".
     */
    public static String formatCount(int count) {
        if (count >= 1000000) {
            return decimalFormat.format((float) count / 1000000) + "M";
        } else if (count >= 1000) {
            return decimalFormat.format((float) count / 1000) + "K";
        } else {
            return String.valueOf(count);
        }
    }

    /**
     * Puts the delimiter between items and gives an empty string for an empty list; items go
     * through StringBuilder.append, so null prints as "null".
     */
    public static String join(List<?> list, String delim) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Same joining rule as join, for Integer lists.
     */
    public static String joinIntegers(List<Integer> list, String delim) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Same joining rule as join, for Long lists.
     */
    public static String joinLongs(List<Long> list, String delim) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Same joining rule as the List version, for arrays.
     */
    public static String join(Object[] list, String delim) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Text longer than maxLength becomes its first maxLength characters plus "...". Otherwise the
     * text is cut at the lineCount-th newline, dropping that newline and the character before it.
     * For example, "a\nb\nc" with lineCount 2 finds the second newline at index 3 and returns
     * "a\n...".
     */
    public static String truncateLines(String original, int maxLength, int lineCount) {
        if (original.length() > maxLength) {
            String subString = original.substring(0, maxLength);
            return subString + "...";
        }
        int lineBreaks = 0;
        for (int i = 0; i < original.length(); i++) {
            if (original.charAt(i) == '\n') {
                lineBreaks += 1;
                if (lineBreaks == lineCount) {
                    int maxI = i - 1;
                    String subString = original.substring(0, maxI);
                    return subString + "...";
                }
            }
        }
        return original;
    }

    public static String shortenText(String original) {
        if (!isLongText(original))
            return original;
        return truncateLines(original, 300, 6);
    }

    /**
     * Returns false whenever truncation is off. Otherwise text counts as long when it has more
     * than 300 characters or more than 5 newlines, which matches shortenText's limits.
     */
    public static boolean isLongText(CharSequence text) {
        if (!AppSettings.isTruncatePosts())
            return false;
        int n = 0;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                n++;
        return text.length() > 300 || n > 5;
    }

    /**
     * For example, 125 gives "2:05"; minutes never roll into hours, so 3725 gives "62:05".
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, (seconds % 60));
    }
}
