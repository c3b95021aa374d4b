/*
 * Hosts several ToolbarFragment pages in a pager, with a big-tabs header inflated into this
 * fragment's toolbar. The child array is made once by createFragments in onCreate, with each
 * child's title turned off. onCreateView adds the pager to the container, and onViewCreated
 * attaches the adapter and binds the tabs, so onViewCreated must run before notifyChanged. Status
 * and navigation bar insets are forwarded to every child, and back presses and scroll-to-top go to
 * the page that is currently shown.
 */
package ru.quavorio.sovalite.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.view.BigTabsLayout;
import ru.quavorio.sovalite.view.SLViewPager;

/**
 * Fragment which contains child fragments in a pager with big tabs in the toolbar
 */
public abstract class BigTabsFragment extends ToolbarFragment implements BigTabsLayout.OnCurrentTabClickedListener, SLRootFragment {
    protected BigTabsLayout tabs;
    protected SLViewPager pager;
    /**
     * Pages in pager order; the adapter reads this array directly for its items, count and titles.
     */
    protected ToolbarFragment[] fragments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are created only while the array is null, so a second onCreate on the same
        // instance keeps the existing pages.
        if (fragments == null) {
            fragments = createFragments();
            // Child titles are hidden; the tabs show each page's title through the adapter's
            // getPageTitle.
            for (ToolbarFragment fragment : fragments) fragment.setTitleVisible(false);
        }
    }

    @Override
    public void consumeStatusBar(int statusbar) {
        super.consumeStatusBar(statusbar);
        // Insets can arrive before onCreate, when the array is still null, and are then not
        // forwarded.
        if (fragments != null) {
            for (ToolbarFragment fragment : fragments) fragment.consumeStatusBar(statusbar);
        }
    }

    @Override
    public void consumeNavigationBar(int navbar) {
        super.consumeNavigationBar(navbar);
        if (fragments != null) {
            for (ToolbarFragment fragment : fragments) fragment.consumeNavigationBar(navbar);
        }
    }

    protected abstract ToolbarFragment[] createFragments();

    @Override
    public CharSequence getTitle() {
        // Empty, because the tabs header in the toolbar takes the place of a title.
        return "";
    }

    @NotNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        pager = new SLViewPager(inflater.getContext());
        // A fixed id is given because FragmentPagerAdapter names its child fragments after the
        // pager's view id.
        pager.setId(R.id.bigtabs_pager);
        ((FrameLayout)v.findViewById(R.id.container)).addView(pager);
        // Hides the toolbar's bottom stroke before the tabs header is inflated into the toolbar
        // container.
        toolbarStroke.setVisibility(View.GONE);
        inflater.inflate(R.layout.big_tabs_header, toolbarContainer);
        return v;
    }

    @Override
    public boolean onBackPressed() {
        // With no pages nothing is consumed; otherwise the current page decides.
        if (fragments.length == 0) return false;
        return fragments[pager.getCurrentItem()].onBackPressed();
    }

    /**
     * Call after a change to the array; requireNonNull throws if the adapter has not been set yet
     * in onViewCreated.
     */
    public void notifyChanged() {
        Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
        tabs.invalidateTabs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager.setAdapter(new Adapter(getChildFragmentManager()));
        tabs = toolbarContainer.findViewById(R.id.big_tabs);
        // The tab listener is this fragment, so a tap on the already selected tab reaches
        // onCurrentTabClicked, which does nothing by default.
        tabs.setTabClickedListener(this).setupWithPager(pager);
    }

    @Override
    public void onCurrentTabClicked() {

    }

    @Override
    public boolean scrollToTop() {
        // Only pages that implement SLRootFragment can scroll; for any other page this returns
        // false.
        ToolbarFragment fragment = fragments[pager.getCurrentItem()];
        if (fragment instanceof SLRootFragment)
            return ((SLRootFragment) fragment).scrollToTop();
        return false;
    }

    /**
     * Reads the outer fragments array on each call, so after the array changes the new contents
     * appear once notifyChanged runs.
     */
    private class Adapter extends FragmentPagerAdapter {

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return fragments[position].getTitle();
        }
    }
}
