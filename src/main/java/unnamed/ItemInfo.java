/*
 * Mutable holder pairing a key and value with a count and unit, all fields public.
 */
package unnamed;

public class ItemInfo {
    public String key;
    public int count;
    public String value;
    public String unit;

    ItemInfo(String key, String value, int count, String unit) {
        this.key = key;
        this.value = value;
        this.unit = unit;
        this.count = count;
    }
}
