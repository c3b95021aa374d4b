/*
 * Hosts five ThemeColorFragment tabs for one theme, one per color category 0 to 4. Color picker
 * results reaching this fragment are forwarded to the page at the view pager's current item.
 */
package unnamed;

import android.os.Bundle;

import ru.quavorio.sovalite.R;

public class ThemeListFragment2 extends BaseTabsFragment implements com.jaredrummler.android.colorpicker.ColorPickerDialogListener {
    private static String themeIdKey = "themeid";
    private ThemeColorFragment[] pages;

    @Override
    public void reloadTabs() {
        super.reloadTabs();
    }

    public static ThemeListFragment2 newInstance(String themeId) {
        ThemeListFragment2 fragment = new ThemeListFragment2();
        Bundle args = new Bundle();
        args.putString(themeIdKey, themeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        String themeId = getArguments().getString(themeIdKey);
        // The array order must match the tab order, since the callbacks index pages with
        // viewPager.getCurrentItem(); the second argument is the category id each page filters by.
        pages = new ThemeColorFragment[] {
                ThemeColorFragment.newInstance(R.string.theme_colors_main, 0, themeId),
                ThemeColorFragment.newInstance(R.string.theme_colors_bars, 1, themeId),
                ThemeColorFragment.newInstance(R.string.theme_colors_elements, 2, themeId),
                ThemeColorFragment.newInstance(R.string.theme_colors_text, 3, themeId),
                ThemeColorFragment.newInstance(R.string.theme_colors_split, 4, themeId)
        };
        return pages;
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // pages is set in createChildFragments, so forwarding relies on the tabs having been
        // created.
        pages[viewPager.getCurrentItem()].onColorSelected(dialogId, color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        pages[viewPager.getCurrentItem()].onDialogDismissed(dialogId);
    }
}
