/*
 * Returns a record's width or height, substituting the given base when the stored value is zero.
 */
package unnamed;

public final class DimensionUtils {

    public static int widthOrDefault(TextRecord rec, int base) {
        return rec.getWidth() == 0? base : rec.getWidth();
    }

    public static int heightOrDefault(TextRecord rec, int base) {
        return rec.getHeight() == 0? base : rec.getHeight();
    }

}
