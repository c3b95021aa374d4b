package unnamed;

import ru.quavorio.sovalite.R;

/**
 * Resource ids the theme engine uses: the view tag that holds a view's theme bindings, and the
 * library attributes it recolors.
 */
public class ThemeResources {
	public static class ThemeIds {
		public static final int theme_tag = R.id.theme_tag;
	}

	public static class ThemeAttrs {
		public static final int backgroundTint = R.attr.backgroundTint;
		public static final int titleTextColor = R.attr.titleTextColor;
		public static final int subtitleTextColor = R.attr.subtitleTextColor;
		public static final int trackTint = R.attr.trackTint;
		public static final int thumbTint = R.attr.thumbTint;
		public static final int strokeColor = R.attr.strokeColor;
		public static final int cardBackgroundColor = R.attr.cardBackgroundColor;
		public static final int chipBackgroundColor = R.attr.chipBackgroundColor;
		public static final int closeIconTint = R.attr.closeIconTint;
	}
}
