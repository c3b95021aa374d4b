/*
 * Builds a toolbar screen with a text title and a content container. onCreateView inflates
 * getLayoutRes, fills the title from getTitleRes, and lets subclasses fill the left and right
 * panels. onViewCreated calls onLayoutReady, aligns the title from AppSettings unless
 * useCustomTitle is true, and applies the stored offsets. Title visibility and offsets are kept in
 * fields, so setters called before the view exists still take effect once it is created.
 */
package unnamed;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public abstract class ToolbarTextFragment extends PaddedAdapterFragment {
	private Toolbar toolbar;
	private TextView titleView;
	public View contentView;
	private View footer;
	public RelativeLayout container;
	protected LinearLayout leftPanel;
	protected LinearLayout rightPanel;
	private int topOffset;
	private int bottomOffset;
	/**
	 * Holds visibility requested before the view exists, and onCreateView applies it.
	 */
	private int titleVisibility = View.VISIBLE;

	public int getLayoutRes() {
		return R.layout.stub_layout_with_text;
	}

	public int getTitleRes() {
		return R.string.app_name;
	}

	public CharSequence getTitle() {
		// getResources needs the fragment to be attached to a context.
		return getResources().getString(getTitleRes());
	}

	public void setTopOffset(int topOffset) {
		// Only stores the value, like setTopOffsetOnly. It takes effect in onViewCreated or on the
		// next setTopPadding.
		this.topOffset = topOffset;
	}

	public void setTitleVisible(boolean visible) {
		// INVISIBLE keeps the title's layout space, so the neighbouring views do not move.
		titleVisibility = visible ? View.VISIBLE : View.INVISIBLE;
		if (titleView != null) titleView.setVisibility(titleVisibility);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutRes(), container, false);
		toolbar = view.findViewById(R.id.toolbar);
		titleView = view.findViewById(R.id.toolbar_text);
		// The layout from getLayoutRes must contain toolbar_text, because titleView is used here
		// without a check.
		titleView.setText(getTitle());
		titleView.setVisibility(titleVisibility);
		UiHelper.setBoldLightFont(titleView);
		contentView = view.findViewById(R.id.container);
		footer = view.findViewById(R.id.bottom_bar);
		this.container = view.findViewById(R.id.toolbar_container);
		leftPanel = view.findViewById(R.id.toolbar_left_panel);
		onLeftPanel(leftPanel);
		rightPanel = view.findViewById(R.id.toolbar_right_panel);
		onRightPanel(rightPanel);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onLayoutReady();

		if (!useCustomTitle())
			applyTitleGravity();

		if (shouldApplyOffsets()) {
			setTopPadding(topOffset);
			setBottomPadding(bottomOffset);
		}
	}

	protected void onLeftPanel(LinearLayout panel) {

	}

	protected void onRightPanel(LinearLayout panel) {

	}

	public void applyTitleGravity() {
		int flag = AppSettings.getToolbarGravityFlag();
		// CENTER is used as it is. Any other flag gets CENTER_VERTICAL added, so START becomes
		// START | CENTER_VERTICAL.
		titleView.setGravity(flag == Gravity.CENTER ? flag : flag | Gravity.CENTER_VERTICAL);

		// The layout rules below are only applied when the title sits in a RelativeLayout.
		if (!(titleView.getLayoutParams() instanceof RelativeLayout.LayoutParams))
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
		if (flag != Gravity.CENTER) {
			// A non-centered title is placed between the two side panels with 16dp margins. Text
			// alignment changes only for START or END, and any other flag keeps the current
			// alignment.
			params.addRule(RelativeLayout.END_OF, R.id.toolbar_left_panel);
			params.addRule(RelativeLayout.START_OF, R.id.toolbar_right_panel);
			if (flag == Gravity.START)
				titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			else if (flag == Gravity.END) {
				titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			}

			params.leftMargin = params.rightMargin = SVApp.dpToPx(16);
		} else {
			params.leftMargin = params.rightMargin = 0;
			titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}
	}

	public boolean hasBackButton() {
		return false;
	}

	public boolean onBackPressed() {
		return false;
	}

	public View getFooter() {
		return footer;
	}

	protected int getActionBarHeight() {
		TypedArray styledAttributes = SVApp.instance.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
		int size = styledAttributes.getDimensionPixelSize(0, 0);
		styledAttributes.recycle();
		return size;
	}

	protected boolean shouldApplyOffsets() {
		return true;
	}

	protected boolean useCustomTitle() {
		return false;
	}

	@Override
	public void setDividerVisible(boolean visible) {

	}

	public void setTopOffsetOnly(int topOffset) {
		this.topOffset = topOffset;
	}

	@Override
	public void setTopPadding(int topOffset) {
		this.topOffset = topOffset;
		int actionBarSize = getActionBarHeight();
		// Without a toolbar or title view, only the base class padding is set.
		if (toolbar == null || titleView == null) {
			super.setTopPadding(topOffset + actionBarSize);
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
		// Example: a 24px offset and a 56px action bar give an 80px toolbar, 24px top padding on
		// the title, container and panels, and 80 passed to the base class.
		params.height = topOffset + actionBarSize;

		titleView.setPadding(0, topOffset, 0, 0);
		container.setPadding(0, topOffset, 0, 0);
		if(leftPanel != null) leftPanel.setPadding(0, topOffset, 0, 0);
		if(rightPanel != null) rightPanel.setPadding(0, topOffset, 0, 0);
		super.setTopPadding(topOffset + actionBarSize);
	}

	@Override
	public void setBottomPadding(int bottomOffset) {
		// Stored so that onViewCreated can apply it again.
		this.bottomOffset = bottomOffset;
		super.setBottomPadding(bottomOffset);
	}

	@Override
	public void onLayoutReady() {

	}

	public TextView getTitleView() {
		return titleView;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
}
