/*
 * Builds a toolbar screen with tabs over a view pager. onCreateView inflates getLayoutRes, finds
 * the toolbar, tabs, pager and side panels, and lets subclasses fill the panels. onViewCreated
 * then calls onLayoutReady, installs the subclass's adapter, links the tabs, and reapplies the
 * stored offsets. A top offset grows the toolbar and pads the tabs and panels, and the padding
 * passed up to the base class adds the action bar height.
 */
package unnamed;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class TabbedToolbarFragment extends PaddedAdapterFragment {
	public ImageView logo;
	protected TabLayout tabLayout;
	protected ViewPager viewPager;
	private Toolbar toolbar;
	private View footer;
	protected LinearLayout leftPanel;
	protected LinearLayout rightPanel;

	private int toolbarOffset;
	private int bottomOffset;

	public int getLayoutRes() {
		return R.layout.stub_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutRes(), container, false);
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
		// The menu is built on the toolbar's own menu, and item clicks are routed to
		// onOptionsItemSelected.
		onCreateOptionsMenu(toolbar.getMenu(), new MenuInflater(inflater.getContext()));
		logo = view.findViewById(R.id.top_logo);
		footer = view.findViewById(R.id.bottom_bar);

		tabLayout = view.findViewById(R.id.tabs);
		// Falls back to the chat_tabs id for layouts that have no tabs id.
		if(tabLayout == null)
			tabLayout = view.findViewById(R.id.chat_tabs);
		viewPager = view.findViewById(R.id.view_pager);
		leftPanel = view.findViewById(R.id.toolbar_left_panel);
		onLeftPanel(leftPanel);
		rightPanel = view.findViewById(R.id.toolbar_right_panel);
		onRightPanel(rightPanel);
		return view;
	}

	protected void onLeftPanel(LinearLayout panel) {

	}

	protected void onRightPanel(LinearLayout panel) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onLayoutReady runs before the adapter is set, so a subclass can prepare state that
		// createAdapter needs.
		onLayoutReady();
		viewPager.setAdapter(createAdapter());
		// Passing false turns off auto-refresh, so the tabs are not rebuilt when the adapter
		// reports data changes.
		tabLayout.setupWithViewPager(viewPager, false);

		// Offsets set before the view existed were only stored, and they are applied here.
		if (shouldApplyOffsets()) {
			setTopPadding(toolbarOffset);
			setBottomPadding(bottomOffset);
		}
	}

	public abstract PagerAdapter createAdapter();

	protected int getActionBarHeight(){
		// Reads actionBarSize from the app's theme, and gives 0 if it is missing. The TypedArray
		// must be recycled after use.
		TypedArray styledAttributes = SVApp.instance.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
		int size =  styledAttributes.getDimensionPixelSize(0, 0);
		styledAttributes.recycle();
		return size;
	}

	protected boolean shouldApplyOffsets()
	{
		return true;
	}

	@Override
	public void setTopPadding(int topOffset) {
		this.toolbarOffset = topOffset;
		int actionBarSize = getActionBarHeight();
		// The toolbar and panels are adjusted only after onCreateView has found the tabs. Before
		// that only the base padding is set.
		if(tabLayout != null)
		{
			// Example: a 24px offset and a 56px action bar give an 80px toolbar and 24px top
			// padding on the tabs and panels, and the base class receives 80.
			if(toolbar != null) ((RelativeLayout.LayoutParams)toolbar.getLayoutParams()).height = topOffset + actionBarSize;
			tabLayout.setPadding(0, topOffset, 0, 0);
			if(leftPanel != null) leftPanel.setPadding(0, topOffset, 0, 0);
			if(rightPanel != null) rightPanel.setPadding(0, topOffset, 0, 0);
		}
		super.setTopPadding(topOffset + actionBarSize);
	}

	@Override
	public void setBottomPadding(int bottomOffset) {
		// Stored so that onViewCreated can apply it again.
		this.bottomOffset = bottomOffset;
		super.setBottomPadding(bottomOffset);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public void onLayoutReady()
	{

	}
}
