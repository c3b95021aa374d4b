/*
 * Base fragment for screens with a toolbar, a tab strip and a view pager. onCreateView inflates
 * the layout, routes the toolbar menu through the fragment's options-menu callbacks and hands the
 * two toolbar menu containers to createMenu and createMenuLeft. onViewCreated then fills the pager
 * from createPagerAdapter and binds the tabs to it. Status bar and navigation bar sizes are kept
 * in fields, so a value stored before the view exists is applied once the view is created, when
 * consumeInternal allows it.
 */
package ru.quavorio.sovalite.fragments.base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.utils.debugging.Logger;

public abstract class TabbedFragment extends SLBaseFragment {
    private Toolbar mToolbar;
    private View toolbarInner;
    protected LinearLayout menu;
    protected LinearLayout menuLeft;
    protected TabLayout tabs;
    protected ViewPager pager;
    public ImageView shadow;
    private int statusbar;
    private int navbar;

    public int getTitleResId() {
        return R.string.app_name;
    }

    public CharSequence getTitle() {
        return getResources().getString(getTitleResId());
    }

    public int getBaseTabbedFragmentLayout() {
        return R.layout.tabbed_fragment;
    }

    @Override
    public void setupBlur() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getBaseTabbedFragmentLayout(), container, false);
        mToolbar = v.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        // The toolbar shows no title text of its own. Its menu is filled through the fragment's
        // usual onCreateOptionsMenu, and clicks go back to onOptionsItemSelected, so subclasses
        // keep using the standard menu callbacks.
        onCreateOptionsMenu(mToolbar.getMenu(), new MenuInflater(inflater.getContext()));
        shadow = v.findViewById(R.id.shadow);
        toolbarInner = v.findViewById(R.id.centered_toolbar);
        tabs = v.findViewById(R.id.tabs);
        pager = v.findViewById(R.id.tabs_pager);
        menu = v.findViewById(R.id.toolbar_menu);
        createMenu(menu);
        menuLeft = v.findViewById(R.id.toolbar_menu_start);
        createMenuLeft(menuLeft);
        return v;
    }

    protected void createMenu(LinearLayout layout) {}

    protected void createMenuLeft(LinearLayout layout){}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBlur();
        pager.setAdapter(createPagerAdapter());
        // autoRefresh is false, so the tabs take their titles from the adapter here and are not
        // rebuilt when the adapter later reports data changes.
        tabs.setupWithViewPager(pager, false);
        if (consumeInternal()) {
            consumeStatusBar(statusbar);
            consumeNavigationBar(navbar);
        }
    }

    public abstract PagerAdapter createPagerAdapter();

    public View getToolbarInner() {
        return toolbarInner;
    }

    protected int getToolbarHeight() {
        // Reads actionBarSize from the application's theme; if the attribute is missing, the
        // height falls back to 0.
        TypedArray tv = SVApp.instance.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int tbHeight = tv.getDimensionPixelSize(0, 0);
        tv.recycle();
        return tbHeight;
    }

    public void setStatusbarHeight(int statusBar){
        statusbar = statusBar;
    }

    @Override
    public void consumeStatusBar(int statusBar) {
        statusbar = statusBar;
        int tbHeight = getToolbarHeight();
        if (mToolbar != null) {
            // The cast requires the toolbar's parent to be a RelativeLayout. With a 168 px action
            // bar and a 72 px status bar, the toolbar becomes 240 px tall, and the tabs and both
            // menus get 72 px of top padding so their content sits below the status bar.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            params.height = tbHeight + statusBar;
            if (tabs != null)
                tabs.setPadding(0, statusBar, 0, 0);
            if (menu != null)
                menu.setPadding(0, statusBar, 0, 0);
            if (menuLeft != null)
                menuLeft.setPadding(0, statusBar, 0, 0);
        }
        Logger.d("sova", "Consuming statusbar " + statusBar + " at " + getClass().getName());
        // Before onCreateView, mToolbar is null, so the value is only stored and passed on. The
        // parent receives the status bar plus toolbar height, which is 240 px in the example
        // above.
        super.consumeStatusBar(statusBar + tbHeight);
    }

    @Override
    public void consumeNavigationBar(int navBar) {
        navbar = navBar;
        super.consumeNavigationBar(navBar);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    protected boolean consumeInternal() {
        return true;
    }
}
