/*
 * Base fragment for screens with a toolbar that shows a centered title view and two menu
 * containers. onCreateView inflates the layout, routes the toolbar menu through the fragment's
 * options-menu callbacks, sets the title text from getTitle and hands the menu containers to
 * createMenu and createMenuLeft. Title visibility and the status bar and navigation bar sizes are
 * kept in fields, so values set before the view exists are applied when it is created. The blur
 * hooks are left empty here.
 */
package ru.quavorio.sovalite.fragments.base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class ToolbarFragment extends SLBaseFragment {
    public RelativeLayout toolbarContainer;
    private View toolbarInner;
    public View toolbarStroke;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    protected LinearLayout menu;
    protected LinearLayout menuLeft;
    private int statusbar;
    private int navbar;
    /**
     * Stored so that setTitleVisible works before the title view exists; onCreateView applies it.
     */
    private int titleVisibility = View.VISIBLE;

    public int getTitleResId() {
        return R.string.app_name;
    }

    public CharSequence getTitle() {
        return getResources().getString(getTitleResId());
    }

    public int getBaseToolbarFragmentLayout() {
        return R.layout.toolbar_fragment;
    }

    public void setStatusbar(int statusbar) {
        this.statusbar = statusbar;
    }

    public void setTitleVisible(boolean vis) {
        // Hiding uses INVISIBLE rather than GONE, so the title keeps its space in the layout.
        titleVisibility = vis ? View.VISIBLE : View.INVISIBLE;
        if (mToolbarTitle != null)
            mToolbarTitle.setVisibility(titleVisibility);
    }

    @Override
    public void setBlurEnabled(boolean blurEnabled) {

    }

    @Override
    public void setupBlur() {

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getBaseToolbarFragmentLayout(), container, false);
        mToolbar = v.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        onCreateOptionsMenu(mToolbar.getMenu(), new MenuInflater(inflater.getContext()));
        mToolbarTitle = v.findViewById(R.id.toolbar_title);
        // getTitle resolves getTitleResId, so a subclass changes the title by overriding either
        // method; the default is the app name.
        mToolbarTitle.setText(getTitle());
        mToolbarTitle.setVisibility(titleVisibility);
        toolbarStroke = v.findViewById(R.id.toolbar_stroke);
        toolbarInner = v.findViewById(R.id.centered_toolbar);
        toolbarContainer = v.findViewById(R.id.toolbar_container);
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
        // Re-applies the inset values stored before the view existed, now that the toolbar and
        // menus can be resized.
        if (consumeInternal()) {
            consumeStatusBar(statusbar);
            consumeNavigationBar(navbar);
        }
    }

    public View getToolbarInner() {
        return toolbarInner;
    }

    protected int getToolbarHeight() {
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
        // Resizing happens only once both the toolbar and the title view exist; before that, the
        // value is only stored and passed on. The cast needs the toolbar's parent to be a
        // RelativeLayout.
        if (mToolbar != null && mToolbarTitle != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            // For example, a 168 px action bar and a 72 px status bar give a 240 px toolbar, with
            // the title and both menus padded 72 px down.
            params.height = tbHeight + statusBar;
            mToolbarTitle.setPadding(0, statusBar, 0, 0);
            // The container is not padded, because the enlarged toolbar, the title and the menus
            // already start below the status bar.
            toolbarContainer.setPadding(0, 0, 0, 0);
            if (menu != null)
                menu.setPadding(0, statusBar, 0, 0);
            if (menuLeft != null)
                menuLeft.setPadding(0, statusBar, 0, 0);
        }
        // The parent is handed the combined height, 240 px in the example above, rather than the
        // status bar alone.
        super.consumeStatusBar(statusBar + tbHeight);
    }

    @Override
    public void consumeNavigationBar(int navBar) {
        navbar = navBar;
        super.consumeNavigationBar(navBar);
    }

    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    protected boolean consumeInternal() {
        return true;
    }
}
