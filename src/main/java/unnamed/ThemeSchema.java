package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme as the schema lists it: its id, name, author, flags and attribute colors (ColorTheme
 * builds a Theme from one).
 */
public class ThemeSchema {
	public static class ThemeEntry {
		public String id, name, author;
		public boolean lightStatusBar, dark;
		public List<ColorEntry> items = new ArrayList<>();

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAuthor() {
			return author;
		}

		public boolean getLightStatusBar() {
			return lightStatusBar;
		}

		public boolean getDark() {
			return dark;
		}

		public List<ColorEntry> getItemsList() {
			return items;
		}
	}

	public static class ColorEntry {
		public String attrName, colorHex;

		public String getAttrName() {
			return attrName;
		}

		public String getColorHex() {
			return colorHex;
		}
	}
}
