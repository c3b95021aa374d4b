package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import ru.quavorio.sovalite.R;

/** Theme files as MainActivity imports them (ColorUtils2.parseTheme / parseThemeFile, then applyTheme). */
@RunWith(RobolectricTestRunner.class)
public class ThemeFileTest {
    private static final String PACKAGE = "ru.quavorio.sovalite";

    @Test
    public void slqThemeFileAppliesItsColours() throws Exception {
        Theme theme = ColorUtils2.parseTheme(slq(PACKAGE, 1));
        assertEquals("Night", theme.themeName);
        assertTrue(theme.isDark);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorUtils2.applyTheme(activity, theme);
        assertEquals(0xff112233, ColorUtils2.resolveColor(R.attr.colorPrimary));
        assertEquals(0xff445566, activity.getWindow().getNavigationBarColor());
        // a colour the file leaves out is the app style's
        TypedArray style = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SovaLite)
                .obtainStyledAttributes(new int[]{R.attr.colorAccent});
        assertEquals(style.getColor(0, 0), ColorUtils2.getAttrColor(R.attr.colorAccent));
        style.recycle();

        // saved as the import's apply saves it (toProto, gzip), the theme list reads it back
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(ColorUtils2.getThemeFile(theme.themeName)))) {
            out.write(theme.toProto().toByteArray());
        }
        ColorUtils2.loadThemes();
        assertEquals(0xff112233, ColorUtils2.findTheme("Night").colors.get(R.attr.colorPrimary));
    }

    @Test
    public void slthemeFileAppliesItsColours() throws Exception {
        Theme theme = ColorUtils2.parseThemeFile(text("{\"id\":\"sea\",\"name\":\"Sea\",\"light_status_bar\":true,"
                + "\"items\":{\"colorPrimary\":\"ff0a0b0c\"}}"));
        assertEquals("sea", theme.themeName);

        ColorUtils2.applyTheme(Robolectric.buildActivity(Activity.class).setup().get(), theme);
        assertEquals(0xff0a0b0c, ColorUtils2.getAttrColor(R.attr.colorPrimary));
        assertTrue(ColorUtils2.lightStatusBar);
    }

    /** The import path catches each of these and shows it (ThemeListFragment.showError). */
    @Test
    public void brokenThemeFilesAreRefused() {
        assertThrows(Theme.ThemeException.class, () -> ColorUtils2.parseTheme(slq("org.other.app", 1)));
        assertThrows(Theme.ThemeException.class, () -> ColorUtils2.parseTheme(slq(PACKAGE, 2)));
        assertThrows(IOException.class, () -> ColorUtils2.parseTheme(text("not a theme")));
        assertThrows(JSONException.class, () -> ColorUtils2.parseThemeFile(text("{\"items\":{}}")));
    }

    /** A .slq file: gzip-compressed ThemeData. */
    private static InputStream slq(String packageName, int engineVersion) throws IOException {
        ThemeProto.ThemeData data = ThemeProto.ThemeData.newBuilder()
                .addEntries(ThemeProto.ThemeEntry.newBuilder().setName("colorPrimary").setValue("ff112233").build())
                .addEntries(ThemeProto.ThemeEntry.newBuilder().setName("colorBottombar").setValue("ff445566").build())
                .setThemeName("Night").setPackageName(packageName).setEngineVersion(engineVersion).setIsDark(true)
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.toByteArray());
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
