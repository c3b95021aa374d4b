/*
 * Formats text for display and copying. It copies text to the clipboard with a confirmation toast,
 * abbreviates counts with K and M suffixes, joins values, shortens long text, builds random
 * alphanumeric strings and shows second counts as minutes and seconds. truncateIfNeeded chains
 * shouldTruncate and truncate, and the preference read in shouldTruncate turns that shortening off
 * entirely.
 */
package ru.quavorio.sovalite.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.Prefs;

public class TextUtils implements Constants {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

	public static void copyTextToClipboard(String text) {
		ClipboardManager cm = (ClipboardManager) SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("sova",text);
		cm.setPrimaryClip(clip);
		Toast.makeText(SVApp.instance, R.string.copy_success, Toast.LENGTH_SHORT).show();
	}

    /**
     * The shared pattern keeps at most one decimal digit, drops a trailing zero and uses the
     * default locale's separator. For example, 1_500_000 gives 1.5M, 12_345 gives 12.3K and 2_000
     * gives 2K. Values below 1_000, including negatives, come back unchanged.
     */
    public static String truncateNumber(int number) {
        if (number >= 1_000_000) {
            return decimalFormat.format(number / 1_000_000F) + "M";
        } else if (number >= 1_000) {
            return decimalFormat.format(number / 1_000F) + "K";
        }
        return String.valueOf(number);
    }

    public static String join(Object[] objects, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object object : objects) {
            // A separator is added only when the builder already holds text, so leading elements
            // that render as empty strings get none: joining "" and "a" with "," gives a.
            if (builder.length() > 0) builder.append(separator);
            builder.append(object);
        }
        return builder.toString();
    }

    public static String join(List<Object> objects, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object object : objects) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(object);
        }
        return builder.toString();
    }

	/**
	 * The length limit is checked first: text longer than maxLength is cut to that many characters
	 * plus an ellipsis. Otherwise the scan stops at the maxNLs-th newline and keeps text before
	 * index i - 1. For "a\nb\nc" with maxNLs 2, the second newline is at 3, giving "a\n...". A
	 * maxNLs of 0 never matches, because the count is at least 1 when it is compared.
	 */
	public static String truncate(String text, int maxLength, int maxNLs) {
		if (text.length() > maxLength)
			return text.substring(0, maxLength) + "...";
		int newLines = 0;
		for (int i = 0; i < text.length(); i ++) {
			if (text.charAt(i) == '\n') {
				newLines ++;
				if (newLines == maxNLs)
					return text.substring(0, i - 1) + "...";
			}
		}
		return text;
	}

	public static String truncateIfNeeded(String text) {
        if (shouldTruncate(text))
        	return truncate(text, 290, 6);
        else
        	return text;
    }

    /**
     * Returns false whenever the preference is off. Otherwise it returns true above 290 characters
     * or from the sixth newline on, matching the limits truncateIfNeeded passes to truncate.
     */
    public static boolean shouldTruncate(CharSequence text) {
        if (!Prefs.doTruncate())
            return false;
        int newLines = 0;
        for (int i = 0; i < text.length(); i ++) {
            if (text.charAt(i) == '\n') {
                newLines ++;
            }
        }
        return text.length() > 290 || newLines > 5;
    }

    private static final String RAND_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

    /**
     * SecureRandom draws each character uniformly from the 62 characters of RAND_CHARS. A count of
     * 0 gives an empty string, and a negative count throws NegativeArraySizeException.
     */
    public static String generateString(int count) {
        Random random = new SecureRandom();

        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = RAND_CHARS.charAt(random.nextInt(RAND_CHARS.length()));
        return new String(chars);
    }

    /**
     * dur is in seconds, and minutes are not folded into hours: 125 gives 2:05 and 3725 gives
     * 62:05.
     */
    public static String audioDurationToString(int dur) {
        return String.format(Locale.getDefault(), "%d:%02d", dur / 60, dur % 60);
    }
    
}
