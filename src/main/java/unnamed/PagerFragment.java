/*
 * Shows two TrackListFragment pages in a view pager, built once when this fragment is constructed,
 * with page index 0 or 1 passed as the owner key argument. After the view is created it hides the
 * toolbar, title, subtitle and app bar, then re-applies the top padding so both pages receive it.
 * Padding set on this fragment is also passed on to both pages.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import ru.quavorio.sovalite.R;

public class PagerFragment extends TabbedToolbarFragment {
	/**
	 * Created during field initialization, so getItem always returns these two instances rather
	 * than new ones.
	 */
	private TrackListFragment firstFragment = createPage(0);
	private TrackListFragment secondFragment = createPage(1);

	@Override
	public androidx.viewpager.widget.PagerAdapter createAdapter() {
		return new androidx.fragment.app.FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public androidx.fragment.app.Fragment getItem(int i) {
				// Any index other than 1 returns the first page. Titles: all tracks for 0,
				// foreign tracks for everything else.
				return i == 1 ? secondFragment : firstFragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getResources().getString(position == 0 ? R.string.music_popular_tab_all : R.string.music_popular_tab_foreign);
			}

			@Override
			public int getCount() {
				// Must stay in step with getItem and getPageTitle, which handle only indexes 0 and
				// 1.
				return 2;
			}
		};
	}

	private TrackListFragment createPage(int i) {
		TrackListFragment fragment = new TrackListFragment();
		Bundle args = new Bundle();
		// The page index becomes the owner key, so the first page gets 0 and the second gets 1.
		args.putInt(TrackListFragment.ARG_OWNER_KEY, i);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.toolbarLayout).setVisibility(View.GONE);
		view.findViewById(R.id.title).setVisibility(View.GONE);
		view.findViewById(R.id.subtitle).setVisibility(View.GONE);
		view.findViewById(R.id.appBarLayout).setVisibility(View.GONE);
		// Re-applied once the chrome is hidden so the child pages get the current padding plus the
		// action bar height.
		setTopPadding(getTopPadding());
	}

	@Override
	public void setBottomPadding(int padding) {
		super.setBottomPadding(padding);
		firstFragment.setBottomPadding(padding);
		secondFragment.setBottomPadding(padding);
	}

	@Override
	public void setTopPadding(int padding) {
		super.setTopPadding(padding);
		// Each child gets the padding plus the action bar height; for example, padding 24 with a
		// 56-pixel bar gives 80.
		firstFragment.setTopPadding(getActionBarHeight() + padding);
		secondFragment.setTopPadding(padding + getActionBarHeight());
	}

	@Override
	public int getLayoutRes() {
		return R.layout.fragment_pager;
	}
}
