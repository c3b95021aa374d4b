/*
 * Runs a search overlay over a set of paged list fragments that come from createPages. attach
 * inflates the layout, finds its views, links the tabs to a pager over those pages, and installs
 * the text and focus listeners, so it must run before any text, focus or back event. Each text
 * change restarts a 400 ms timer on the main handler, and when it fires every page is reset and
 * loads its first page for the query. Opening and closing both run a 200 ms animation of one
 * progress value from 0 to 1. That value drives the tab margin and alpha, the dimmer, the filter
 * panel slide and the optional overlay view.
 */
package unnamed;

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

import com.google.android.material.tabs.TabLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.SLViewPager;

public abstract class SearchOverlay implements TextWatcher
{
	private PagedListFragment2[] pages;
	protected RelativeLayout root;
	/**
	 * Kept in one field so that removeCallbacks can cancel the exact instance posted earlier. A
	 * new method reference would not match it.
	 */
	private Runnable searchRunnable = this::runSearch;

	private void runSearch()
	{
		clearResults();
		dimmer.setAlpha(1f);
		pager.setVisibility(View.VISIBLE);
		search(searchField.getText().toString());
	}

	public void attach(RelativeLayout root, ViewGroup inflateHolder, androidx.fragment.app.FragmentManager fm)
	{
		this.root = root;
		// The layout is inflated into inflateHolder, and topPanel is looked up there. The search
		// box, filter panel and filter button are looked up in root, so root must contain those
		// ids.
		LayoutInflater.from(inflateHolder.getContext()).inflate(R.layout.layout_search_overlay, inflateHolder, true);
		topPanel = inflateHolder.findViewById(R.id.top_bar);
		searchField = root.findViewById(R.id.search_box);
		filterPanel = root.findViewById(R.id.filter_panel);
		tabs = topPanel.findViewById(R.id.tabs);
		pager = topPanel.findViewById(R.id.view_pager);
		inputManager = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		searchField.addTextChangedListener(this);
		searchField.setOnFocusChangeListener(this::onFocusChanged);
		// The adapter reads the pages array on every call, so the page count, order and titles
		// follow whatever createPages returned.
		pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(fm)
		{
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public androidx.fragment.app.Fragment getItem(int i) {
				return pages[i];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return pages[position].getTitle();
			}
		});
		tabs.setupWithViewPager(pager);
		tabParams = (RelativeLayout.LayoutParams) tabs.getLayoutParams();
		panelParams = (RelativeLayout.LayoutParams) filterPanel.getLayoutParams();
		// The filter panel starts shifted left by hiddenOffset (42dp), which matches progress 0 in
		// onAnimate.
		panelParams.setMarginStart(-hiddenOffset);
		filterPanel.requestLayout();
		// Paging by touch stays off until a show animation finishes.
		pager.setDisableTouch(true);
		dimmer = topPanel.findViewById(R.id.dimmer);
		root.findViewById(R.id.filter_btn).setOnClickListener(this::closeSearch);
		onInflated();
	}

	private void onFocusChanged(View v, boolean focus) {
		if (focus) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			openSearch();
		}
	}

	private void closeSearch(View v) {
		animateSearch(false);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		searchField.clearFocus();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty query cancels any pending search and hides the pager. Otherwise the 400 ms
		// timer restarts, so typing "a", "ab", "abc" less than 400 ms apart gives one search, for
		// "abc".
		if (s.toString().isEmpty()) {
			UiHelper.mainHandler.removeCallbacks(searchRunnable);
			clearResults();
			pager.setVisibility(View.GONE);
		} else {
			UiHelper.mainHandler.removeCallbacks(searchRunnable);
			UiHelper.mainHandler.postDelayed(searchRunnable, 400);
		}
	}

	private void showSearch() {
		animateSearch(true);
	}

	public void openSearch() {
		// Opening goes through runAction, which subclasses can override to wrap or defer it. The
		// default runs it at once.
		runAction(this::showSearch);
	}

	protected void runAction(Runnable action) {
		action.run();
	}

	private void animateSearch(boolean show) {
		if (!show)
			searchField.setText("");
		// The animation starts from the dimmer's current alpha. The dimmer ends at 0.4 × progress,
		// so closing after a full open animates from 0.4 down to 0.
		ValueAnimator animator = ValueAnimator.ofFloat(dimmer.getAlpha(), show ? 1f : 0f).setDuration(200);
		animator.addUpdateListener(this::onAnimate);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				pager.setDisableTouch(!show);
				onVisibilityChanged(show);
			}
		});
		animator.start();
	}

	private void onAnimate(ValueAnimator animator) {
		// Example at progress 0.5: the tab top margin is 39dp (78 × 0.5), the dimmer alpha is 0.2,
		// and the filter panel margin is −21dp.
		float alpha = (float)animator.getAnimatedValue();
		tabParams.topMargin = (int)(shownOffset * alpha);
		tabs.requestLayout();
		tabs.setAlpha(alpha);
		dimmer.setAlpha(0.4f * alpha);
		panelParams.setMarginStart((int)(-hiddenOffset * (1 - alpha)));
		filterPanel.requestLayout();
		if (overlay != null)
			overlay.setAlpha(alpha);
		onProgress(alpha);
	}

	private void clearResults() {
		for (PagedListFragment2 fragment : pages)
			fragment.reset();
	}

	private void search(String query) {
		if (query == null)
			return;
		for (PagedListFragment2 fragment : pages) {
			// Each page loads from offset 0 with its own page size.
			fragment.load(query, 0, fragment.getPageSize());
		}
	}

	private int hiddenOffset = SVApp.dpToPx(42), shownOffset = SVApp.dpToPx(78);
	private InputMethodManager inputManager;
	protected RelativeLayout topPanel;
	private EditText searchField;
	private TabLayout tabs;
	private SLViewPager pager;
	private LinearLayout filterPanel;
	private FrameLayout dimmer;
	private View overlay;
	private RelativeLayout.LayoutParams tabParams, panelParams;

	public void setBottomPadding(int padding)
	{
		// dimmer is only set in attach, so before attach this does nothing.
		if(dimmer != null)
		{
			dimmer.setPadding(0, 0, 0, padding);
			pager.setPadding(0, 0, 0, padding);
		}
	}

	public void onInflated()
	{

	}

	protected void onProgress(float progress)
	{

	}

	public boolean handleBack()
	{
		// Any non-zero dimmer alpha counts as shown, including mid-animation. Back then closes the
		// search and is consumed.
		if(dimmer.getAlpha() != 0)
		{
			closeSearch(searchField);
			return true;
		}
		return false;
	}

	protected void onVisibilityChanged(boolean visible)
	{

	}

	protected abstract PagedListFragment2[] createPages();

	{
		// Runs during construction, after this class's field initializers but before any subclass
		// constructor body or field initializer. createPages therefore must not rely on subclass
		// fields.
		pages = createPages();
	}
}
