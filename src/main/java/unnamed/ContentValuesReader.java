package unnamed;

import android.content.ContentValues;

/**
 * Reads typed values out of a stored row.
 */
public final class ContentValuesReader {
    private ContentValuesReader() {
    }

    /**
     * A missing or null value reads as 0.
     */
    public static int getInt(ContentValues cv, String key) {
        Integer value = cv.getAsInteger(key);
        return value != null ? value : 0;
    }
}
