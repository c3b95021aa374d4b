/*
 * Shared search overlay that turns a search bar into a tabbed results view. attach must run first:
 * it inflates the overlay into the given root, finds the views and wires focus, text and back
 * handling, and most other methods rely on the views it sets. Focusing the text field opens the
 * overlay through preOpen and then animateOpen. Text changes trigger a debounced search across
 * every result fragment, and the back arrow or onBack closes the overlay again. The pager frame's
 * alpha doubles as the open state that onBack checks.
 */
package ru.quavorio.sovalite.fragments.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.search.AbstractSearchFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.SLViewPager;

public abstract class GrouppedSearchComponent implements TextWatcher {
    public static final int ANIM_DURATION = 200;
    public static final int DELAY_SEARCH = 400;
    private static final float EMPTY_ALPHA = 0.4f;

    private View background;
    protected RelativeLayout searchBar, searchOverlay;
    private EditText edit;
    private LinearLayout editIcons;
    private TabLayout tabLayout;
    private SLViewPager pager;
    private FrameLayout pagerFrame;
    /**
     * Filled during construction, so a subclass's createFragments runs before that subclass's own
     * fields are initialized and must not rely on them.
     */
    private AbstractSearchFragment[] fragments = createFragments();

    private RelativeLayout.LayoutParams tabParams, editIconsParams;

    private int iconsWidth = SVApp.dp(42);
    private int tabsHeight = SVApp.dp(78);

    private InputMethodManager imm;

    /**
     * Runs after the typing pause. It clears results from the previous query, raises the frame
     * from the dimmed EMPTY_ALPHA to full alpha and shows the pager, then has every fragment
     * search the current text.
     */
    private Runnable searchRunnable = () -> {
        clear();
        pagerFrame.setAlpha(1f);
        pager.setVisibility(View.VISIBLE);
        loadSearch(edit.getText().toString());
    };

    public void setBackground(View background) {
        this.background = background;
        // Starts hidden to match the closed overlay; animateOpen fades it in and out with the
        // rest.
        background.setAlpha(0);
    }

    protected abstract AbstractSearchFragment[] createFragments();

    public EditText getEdit() {
        return edit;
    }

    public void attach(RelativeLayout searchBar, ViewGroup root, FragmentManager manager) {
        this.searchBar = searchBar;
        LayoutInflater.from(root.getContext()).inflate(R.layout.search_overlay, root, true);
        searchOverlay = root.findViewById(R.id.search_overlay);
        edit = searchBar.findViewById(R.id.search_edit);
        editIcons = searchBar.findViewById(R.id.search_bar_icons);
        tabLayout = searchOverlay.findViewById(R.id.search_overlay_tabs);
        pager = searchOverlay.findViewById(R.id.search_overlay_pager);
        imm = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        edit.addTextChangedListener(this);
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            // Only gaining focus opens the overlay, so clearFocus in close does not reopen it.
            if (hasFocus) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                startOpen();
            }
        });
        pager.setAdapter(new FragmentPagerAdapter(manager) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return fragments[position].getTitle();
            }
        });
        tabLayout.setupWithViewPager(pager);
        tabParams = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
        editIconsParams = (RelativeLayout.LayoutParams) editIcons.getLayoutParams();
        // The icons start shifted 42 dp back past the start edge, which is the closed position
        // animateOpen moves them from.
        editIconsParams.setMarginStart(-iconsWidth);
        editIcons.requestLayout();
        // The pager starts with touch disabled to match the closed state; animateOpen sets this
        // again at the end of every animation.
        pager.setDisableTouch(true);
        pagerFrame = searchOverlay.findViewById(R.id.pager_frame);
        searchBar.findViewById(R.id.search_bar_back).setOnClickListener(this::close);
        onCreated();
    }

    public void onCreated() {

    }

    private void close(View v) {
        animateOpen(false);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        edit.clearFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text cancels any pending search and hides results at once. Otherwise the pending
        // search is replaced, so typing "a" and then "ab" 100 ms later searches only "ab", 400 ms
        // after the last change.
        if (s.toString().isEmpty()) {
            ViewUtils.uiHandler.removeCallbacks(searchRunnable);
            clear();
            pager.setVisibility(View.GONE);
        } else {
            ViewUtils.uiHandler.removeCallbacks(searchRunnable);
            ViewUtils.uiHandler.postDelayed(searchRunnable, DELAY_SEARCH);
        }
    }

    public void startOpen() {
        preOpen(() -> animateOpen(true));
    }

    protected void preOpen(Runnable r) {
        r.run();
    }

    private void animateOpen(boolean open) {
        // Emptying the text on close passes through afterTextChanged, which cancels a pending
        // search, clears the fragments and hides the pager.
        if (!open) edit.setText("");
        ValueAnimator a = ValueAnimator.ofFloat(pagerFrame.getAlpha(), open ? 1 : 0).setDuration(ANIM_DURATION);
        a.addUpdateListener(animation -> {
            float val = (float) animation.getAnimatedValue();
            // At val 0.5, the tabs sit 39 dp down at half alpha, the frame is at 0.2 alpha and the
            // icons are shifted 21 dp back.
            tabParams.topMargin = (int) (tabsHeight * val);
            tabLayout.requestLayout();
            tabLayout.setAlpha(val);
            pagerFrame.setAlpha(EMPTY_ALPHA * val);
            editIconsParams.setMarginStart((int) (-iconsWidth * (1 - val)));
            editIcons.requestLayout();
            if (background != null)
                background.setAlpha(val);
            onUpdate(val);
        });
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Touch on the pager is enabled only after a full open and is disabled again after
                // a close.
                pager.setDisableTouch(!open);
                postOpen(open);
            }
        });
        a.start();
    }

    protected void onUpdate(float value) {

    }

    protected void postOpen(boolean open) {

    }

    private void clear() {
        for (AbstractSearchFragment f : fragments)
            f.clear();
    }

    private void loadSearch(String sq) {
        if (sq == null) return;
        // Each fragment gets the same query, with 0 and its own getLoadCount() value.
        for (AbstractSearchFragment f : fragments)
            f.search(sq, 0, f.getLoadCount());
    }

    public void setBottomPadding(int padding) {
        // Does nothing before attach, while the frame does not exist yet.
        if (pagerFrame != null) {
            pagerFrame.setPadding(0, 0, 0, padding);
            pager.setPadding(0, 0, 0, padding);
        }
    }

    public boolean onBack() {
        // A non-zero frame alpha means the overlay is open or still animating, so back closes it
        // and is reported as handled.
        if (pagerFrame.getAlpha() != 0) {
            close(edit);
            return true;
        }
        return false;
    }
}
