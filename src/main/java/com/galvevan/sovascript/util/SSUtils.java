package com.galvevan.sovascript.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Static helpers for the script layer: reading a whole asset into a string, and escaping text so
 * it can be embedded in a JavaScript string literal.
 */
public class SSUtils {
    private static final String TAG = "SSUtils";

    /**
     * Reads in 64 KiB chunks and decodes with the platform default charset; any failure is logged
     * and returns null, so callers must handle null.
     */
    public static String readAsset(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)){
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buff = new byte[65536];

                int read;
                while ((read = in.read(buff)) != -1)
                    out.write(buff, 0, read);

                return new String(out.toByteArray());
            }
        }
        catch (Exception e) {
            Log.w("SSUtils", "Unable to read asset: ");
            Log.w("SSUtils", e);
            return null;
        }
    }

    /**
     * Backslashes are replaced first so those added by later steps are not doubled again; both
     * quote kinds are escaped, so a"b becomes a\"b and fits in either quote style.
     */
    public static String escapeStringForJs(String string) {
        return string.replace("\\", "\\\\")
                .replace("\t", "\\t")
                .replace("\n", "\\n")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\r", "\\r")
                .replace("'", "\\'")
                .replaceAll("\"", "\\\\\"");
    }

}
