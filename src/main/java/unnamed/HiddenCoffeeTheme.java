/*
 * A BaseTheme variant that supplies fixed prefix, suffix and title strings.
 */
package unnamed;

public class HiddenCoffeeTheme extends BaseTheme {

    @Override
    public String getPrefix() {
        return "II ";
    }

    @Override
    public String getSuffix() {
        return " II";
    }

    @Override
    public String getTitle() {
        return "VK Coffee (hidden)";
    }

}
