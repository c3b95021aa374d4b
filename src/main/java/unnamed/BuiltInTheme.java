/*
 * Defines three preset themes as static constants, each made by the no-argument constructor and
 * then filled field by field in its own factory. Only those factories set builtIn, so a theme read
 * through the stream constructor, which defers to Theme's parsing, reports false from isBuiltIn.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class BuiltInTheme extends Theme {
    protected boolean builtIn = false;

    public BuiltInTheme() {}

    public BuiltInTheme(InputStream in) throws IOException, Theme.ThemeException {
        super(in);
    }

    /**
     * These run during class initialization, and the dark and light factories read SVApp.instance
     * resources, so that instance must exist before this class is first used.
     */
    public static final BuiltInTheme DARK_THEME = createDarkTheme();
    public static final BuiltInTheme AMOLED_THEME = createAmoledTheme();
    public static final BuiltInTheme LIGHT_THEME = createLightTheme();

    public boolean isBuiltIn() {
        return builtIn;
    }

    private static BuiltInTheme createDarkTheme() {
        BuiltInTheme t = new BuiltInTheme();
        t.themeName = "dark";
        t.builtIn = true;
        t.isDark = true;
        t.author = "Example Studio";
        t.engineVersion = ThemeManager.getEngineVersion();
        t.colors = BuiltInColors.dark();
        t.parentTheme = SVApp.instance.getResources().getString(R.string.install_theme_dark);
        return t;
    }

    private static BuiltInTheme createAmoledTheme() {
        BuiltInTheme t = new BuiltInTheme();
        t.themeName = "sl_amoled";
        t.builtIn = true;
        t.isDark = true;
        t.author = "Example Studio";
        t.engineVersion = ThemeManager.getEngineVersion();
        t.colors = BuiltInColors.amoled();
        t.parentTheme = "AMOLED";
        return t;
    }

    private static BuiltInTheme createLightTheme() {
        BuiltInTheme t = new BuiltInTheme();
        t.themeName = "light";
        t.builtIn = true;
        t.author = "Example Studio";
        // Unlike the other two presets, the light one sets isOverlay, leaves isDark unset and
        // assigns no color map.
        t.isOverlay = true;
        t.engineVersion = ThemeManager.getEngineVersion();
        t.parentTheme = SVApp.instance.getResources().getString(R.string.theme_system);
        return t;
    }
}
