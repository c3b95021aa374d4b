/*
 * Each method returns a map from theme attribute to ARGB color.
 */
package unnamed;

import android.util.SparseIntArray;

import ru.quavorio.sovalite.R;

/**
 * Colors of the built-in dark themes, over the light app style.
 */
public class BuiltInColors {
	public static SparseIntArray dark() {
		// A new array is built on every call, so callers may change the result freely.
		SparseIntArray c = new SparseIntArray();
		c.put(R.attr.colorPrimary, 0xFF19191A);
		c.put(R.attr.colorCardBg, 0xFF232324);
		c.put(R.attr.colorCardElevated, 0xFF2C2C2E);
		c.put(R.attr.winds_background, 0xFF232324);
		c.put(R.attr.colorDivider, 0xFF363738);
		c.put(R.attr.colorStroke, 0xFF363738);
		c.put(R.attr.colorBottombar, 0xFF19191A);
		c.put(R.attr.colorNavBackground, 0xFF19191A);
		c.put(R.attr.bottomNavigationColor, 0xFFE1E3E6);
		c.put(R.attr.bottomNavigationFadeColor, 0xFF76787A);
		c.put(R.attr.colorTabIconActive, 0xFFE1E3E6);
		c.put(R.attr.colorTabIcon, 0xFF76787A);
		c.put(R.attr.color6, 0xFFE1E3E6);
		c.put(R.attr.textColorPrimary, 0xFFE1E3E6);
		c.put(R.attr.colorSecondary, 0xFF939699);
		c.put(R.attr.mainTextColor, 0xFFE1E3E6);
		c.put(R.attr.appbarTextColor, 0xFFE1E3E6);
		c.put(R.attr.bubbleBackground, 0xFF2C2C2E);
		c.put(R.attr.textColorIn, 0xFFE1E3E6);
		return c;
	}

	/**
	 * The dark colors with black backgrounds.
	 */
	public static SparseIntArray amoled() {
		// Starts from a fresh dark set and overwrites only the five background entries. Text and
		// icon colors stay those of dark.
		SparseIntArray c = dark();
		c.put(R.attr.colorPrimary, 0xFF000000);
		c.put(R.attr.colorCardBg, 0xFF0A0A0A);
		c.put(R.attr.winds_background, 0xFF0A0A0A);
		c.put(R.attr.colorBottombar, 0xFF000000);
		c.put(R.attr.colorNavBackground, 0xFF000000);
		return c;
	}
}
