package unnamed;

/**
 * The theme engine under the name most screens call it by: every member is ThemeManager's.
 */
public class ColorUtils2 extends ThemeManager {
}
