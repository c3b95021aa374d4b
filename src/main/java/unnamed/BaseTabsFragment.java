/*
 * Hosts several toolbar fragments as pages of a pager with a large tab strip, plus an optional
 * search field that filters every page at once. onCreate builds or recovers the child array,
 * onCreateView adds the pager and tab header, and onViewCreated binds the adapter, tabs and search
 * controls, so the array must exist before the view does. Insets and back presses are passed on to
 * the children, and an open search takes the back press first.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.BigTabsLayout;
import ru.quavorio.sovalite.view.SLViewPager;

public abstract class BaseTabsFragment extends ToolbarTextFragment implements BackPressHandler, BigTabsLayout.TabSelectionListener {
    /**
     * Built once per instance in onCreate; index i is page i in both the pager and the tab strip.
     */
    protected ToolbarTextFragment[] fragments;
    protected SLViewPager viewPager;
    protected BigTabsLayout tabLayout;
    private boolean filterable;
    private ViewSwitcher searchSwitcher;
    private EditText searchField;
    private boolean searchActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children that the fragment manager restored after recreation are found under the pager
        // adapter's tag scheme and replace the freshly created ones, so the pager keeps using the
        // restored instances.
        if (fragments == null) {
            fragments = createChildFragments();
            for (int i = 0; i < fragments.length; i++) {
                Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
                if (restored != null) {
                    fragments[i] = (ToolbarTextFragment) restored;
                }
            }
            // Children must be all filterable or none; the exception is thrown when a
            // non-filterable child follows a filterable one. Each filterable child starts with a
            // null filter.
            boolean isFilterable = false;
            for (ToolbarTextFragment frag : fragments) {
                frag.setTitleVisible(false);
                if (frag instanceof Filterable) {
                    ((Filterable) frag).applyFilter(null);
                    isFilterable = true;
                } else if (isFilterable) {
                    throw new RuntimeException("All fragments should be filterable or not!");
                }
            }
            filterable = isFilterable;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        viewPager = new SLViewPager(inflater.getContext());
        viewPager.setId(R.id.pager);
        ((FrameLayout) view.findViewById(R.id.content_container)).addView(viewPager);
        // The parent's own content view is hidden because the pager replaces it, and the tab
        // header is inflated into the toolbar container.
        contentView.setVisibility(View.GONE);
        inflater.inflate(R.layout.tabs_layout, this.container);
        return view;
    }

    @Override
    public void setTopPadding(int paddingTop) {
        super.setTopPadding(paddingTop);
        if (fragments != null) {
            for (ToolbarTextFragment fragment : fragments) {
                fragment.setTopPadding(paddingTop);
            }
        }
    }

    @Override
    public void setBottomPadding(int paddingBottom) {
        super.setBottomPadding(paddingBottom);
        if (fragments != null) {
            for (ToolbarTextFragment fragment : fragments) {
                fragment.setBottomPadding(paddingBottom);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Order: with no pages the press is not handled, an open search is closed before anything
        // else, and otherwise the current page decides.
        if (fragments.length == 0) {
            return false;
        }
        if (searchActive) {
            setSearchActive(false);
            return true;
        }
        return fragments[viewPager.getCurrentItem()].onBackPressed();
    }

    public void reloadTabs() {
        // Needs the view to exist; rebuilds the pages from the current array and refreshes the tab
        // strip to match.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        tabLayout.refresh();
    }

    private static void toggleKeyboard(InputMethodManager imm, View v, boolean enable) {
        if (enable) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        tabLayout = container.findViewById(R.id.tabs);
        tabLayout.setTabSelectionListener(this).setupWithPager(viewPager);
        searchField = container.findViewById(R.id.search_field);
        searchSwitcher = container.findViewById(R.id.search_switcher);

        // Without filterable children, the search button and its companion view are hidden and no
        // search listeners are attached.
        if (!filterable) {
            container.findViewById(2131361921).setVisibility(View.GONE);
            container.findViewById(R.id.search).setVisibility(View.GONE);
        } else {
            InputMethodManager imm = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus drives the soft keyboard: gaining focus shows it, and losing focus hides it.
            searchField.setOnFocusChangeListener((v, enable) -> toggleKeyboard(imm, v, enable));
            container.findViewById(R.id.search).setOnClickListener(this::openSearch);
            ((ViewGroup.MarginLayoutParams) container.findViewById(R.id.content_switcher).getLayoutParams()).setMarginStart(0);
            container.findViewById(R.id.close_search).setOnClickListener(this::closeSearch);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each page receives the lowercased text; the cast relies on the all-or-none
                    // check in onCreate.
                    for (ToolbarTextFragment frag : fragments) {
                        ((Filterable) frag).applyFilter(s.toString().toLowerCase());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void openSearch(View v) {
        setSearchActive(true);
    }

    private void closeSearch(View v) {
        setSearchActive(false);
    }

    private void setSearchActive(boolean active) {
        // Repeated calls with the same value return early, so showNext alternates the switcher
        // between its two views in step with searchActive.
        if (active == searchActive) {
            return;
        }
        searchActive = active;
        searchSwitcher.showNext();
        if (searchActive) {
            searchField.requestFocus();
        } else {
            // Clearing the text fires onTextChanged with an empty string, which resets every
            // page's filter to "". Dropping focus then hides the keyboard.
            searchField.setText(null);
            searchField.clearFocus();
        }
    }

    @Override
    public boolean handleBackPress() {
        // Unlike onBackPressed, this ignores an open search; only a current page that implements
        // BackPressHandler can claim the press.
        ToolbarTextFragment fragment = fragments[viewPager.getCurrentItem()];
        if (fragment instanceof BackPressHandler) {
            return ((BackPressHandler) fragment).handleBackPress();
        }
        return false;
    }

    protected abstract ToolbarTextFragment[] createChildFragments();

    @Override
    public void onTabReselected() {
    }

    @Override
    public CharSequence getTitle() {
        return "";
    }

    private class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come only from the prebuilt array, never from new instances.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments[position].getTitle();
        }
    }
}
