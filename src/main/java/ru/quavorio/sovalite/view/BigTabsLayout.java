/*
 * Mirrors a ViewPager as a scrollable row of titles. setupWithPager registers this view as the
 * pager's page listener and calls refresh, which builds one bold TextView per adapter page. A
 * title click either moves the pager or, on the current page, notifies the listener. Each page
 * selection dims the other titles and scrolls the selected one into view. The row is rebuilt only
 * by refresh, so an adapter change needs another call.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * A row of large page titles for a ViewPager. Tapping a title opens its page, tapping the current
 * one calls the listener's onTabReselected.
 */
public class BigTabsLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabsContainer;
    private ViewPager pager;
    private TabSelectionListener listener;

    public BigTabsLayout(Context context) {
        this(context, null);
    }

    public BigTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container wraps its content, so titles wider than the view overflow and can be
        // scrolled.
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public BigTabsLayout setTabSelectionListener(TabSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public void setupWithPager(ViewPager pager) {
        // Detaching from the previous pager keeps a replaced pager from driving the selection.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        refresh();
    }

    /**
     * Rebuilds the titles from the pager's adapter.
     */
    public void refresh() {
        // Cleared before the adapter check, so with no pager or adapter the row stays empty.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(SVApp.resolveColor(R.attr.textColorPrimary));
            tab.setGravity(Gravity.CENTER_VERTICAL);
            int padding = SVApp.dpToPx(12);
            tab.setPadding(padding, 0, padding, 0);
            // Copied into an effectively final local for the click lambda.
            int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Highlights the pager's current page right after rebuilding, without waiting for a page
        // change.
        updateSelection(pager.getCurrentItem());
    }

    private void onTabClick(int position) {
        // Moving the pager fires onPageSelected, which updates the titles; clicking the current
        // page fires no page event, only the listener.
        if (pager.getCurrentItem() == position) {
            if (listener != null) {
                listener.onTabReselected();
            }
        } else {
            pager.setCurrentItem(position);
        }
    }

    private void updateSelection(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setAlpha(i == selected ? 1f : 0.4f);
            tab.setSelected(i == selected);
        }
        // getChildAt gives null for an index outside the row, such as with an empty adapter, so no
        // scroll happens then.
        View current = tabsContainer.getChildAt(selected);
        if (current != null) {
            smoothScrollTo(current.getLeft(), 0);
        }
    }

    /**
     * The highlight changes only when a page is selected, not during a drag.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public interface TabSelectionListener {
        void onTabReselected();
    }
}
