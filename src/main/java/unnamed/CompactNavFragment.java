/*
 * Builds a tabbed toolbar with two tabs: the first shows one of five feed pages chosen from a
 * collapsible menu, the second a news page. defaultPages holds the five candidates and activePages
 * the two pages the pager shows. onItemSelected swaps activePages[0] and then forces the adapter
 * to drop and re-fetch its pages. Padding and back presses are forwarded to the pages, and
 * reselecting the first tab toggles the menu.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class CompactNavFragment extends TabbedToolbarFragment implements BackPressHandler, CollapsibleMenu.MenuCallback {
    /**
     * Index order must match onItemSelected: 0 wall, 1 friends, 2 groups, 3 photos, 4 videos.
     */
    private ToolbarTextFragment[] defaultPages = new ToolbarTextFragment[] {
            new WallFragment(),
            new FriendsPageFragment(),
            new GroupsPageFragment(),
            new PhotosPageFragment(),
            new VideosPageFragment(),
    };
    /**
     * Slot 0 starts as the same instance as defaultPages[0], so both arrays can point at one
     * fragment.
     */
    private ToolbarTextFragment[] activePages = new ToolbarTextFragment[]{
            defaultPages[0],
            new NewsPageFragment()
    };
    /**
     * True only during the notifyDataSetChanged call in onItemSelected.
     */
    private boolean suppressTabUpdate;

    private CollapsibleMenu pageMenu = new CollapsibleMenu();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the active pages and all defaultPages entries get their titles hidden, so a page
        // swapped into slot 0 later matches the initial pages
        for (ToolbarTextFragment fragment : this.activePages) fragment.setTitleVisible(false);
        for (ToolbarTextFragment fragment : this.defaultPages) fragment.setTitleVisible(false);
    }

    @Override
    public PagerAdapter createAdapter() {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state; the others stay started.
        return new androidx.fragment.app.FragmentStatePagerAdapter(this.getChildFragmentManager(), androidx.fragment.app.FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            public void restoreState(Parcelable state, ClassLoader loader) {
                super.restoreState(state, loader);
            }

            public Parcelable saveState() {
                // Nothing from the adapter is written into the saved state.
                return null;
            }

            @Override
            public Fragment getItem(int position) {
                // Returns the existing fragment instances rather than creating new ones, so a
                // swapped slot 0 shows the chosen page.
                return CompactNavFragment.this.activePages[position];
            }

            @Override
            public int getCount() {
                return CompactNavFragment.this.activePages.length;
            }

            // the first tab's title gets a drop-down arrow
            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    String title = CompactNavFragment.this.activePages[position].getTitle().toString();
                    SpannableStringBuilder builder = new SpannableStringBuilder(title);
                    // The drawable is copied through its constant state and mutated so the tint
                    // does not change other users of the same drawable.
                    Drawable arrow = SVApp.instance.getDrawable(R.drawable.ic_arrow_drop_down).getConstantState().newDrawable().mutate();
                    arrow.setTint(SVApp.resolveColor(R.attr.toolbarIconTint));
                    // 16 dp converted to pixels sets the arrow's square bounds.
                    int size = SVApp.dpToPx(16.0F);
                    arrow.setBounds(0, 0, size, size);
                    // The placeholder character "d" is drawn as the arrow image;
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
                    builder.append("d", new ImageSpan(arrow, ImageSpan.ALIGN_BOTTOM), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return builder;
                } else return CompactNavFragment.this.activePages[position].getTitle();
            }

            public int getItemPosition(Object object) {
                // POSITION_NONE tells the pager the item is gone, so it removes every page and
                // asks getItem again.
                return suppressTabUpdate ? POSITION_NONE : super.getItemPosition(object);
            }
        };
    }

    @Override
    public void setTopPadding(int padding) {
        super.setTopPadding(padding);
        // Padding goes to the pages in both arrays, so a page swapped into slot 0 later already
        // has it.
        if (this.activePages != null) for (ToolbarTextFragment fragment : this.activePages) fragment.setTopPadding(padding);
        if (this.activePages != null) for (ToolbarTextFragment fragment : this.defaultPages) fragment.setTopPadding(padding);
        // Example: padding 24 plus an action bar of 56 gives a spacer height of 80.
        this.pageMenu.setSpacerHeight(padding + this.getActionBarHeight());
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        if (this.activePages != null) for (ToolbarTextFragment fragment : this.activePages) fragment.setBottomPadding(padding);
        if (this.activePages != null) for (ToolbarTextFragment fragment : this.defaultPages) fragment.setBottomPadding(padding);
    }

    @Override
    public boolean consumeBackPress() {
        // An empty page array leaves the back press unconsumed.
        if (this.activePages.length == 0) return false;
        else return this.activePages[this.viewPager.getCurrentItem()].consumeBackPress();
    }

    @Override
    public boolean handleBackPress() {
        // The pager's current index is used directly as the activePages index.
        ToolbarTextFragment currentPage = this.activePages[this.viewPager.getCurrentItem()];
        // pages that are not BackPressHandler never consume the back press
        if (!(currentPage instanceof BackPressHandler)) return false;
        else return ((BackPressHandler) currentPage).handleBackPress();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.pageMenu.setup(null, view.findViewById(R.id.background_image), this);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // reselecting the first tab toggles the feed type menu unless the page scrolled up
                if (!handleBackPress() && viewPager.getCurrentItem() == 0) pageMenu.toggle();
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {}
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public List<Integer> getHiddenItemIds() {
        return Arrays.asList(R.id.menu_news, R.id.menu_friends, R.id.menu_groups, R.id.menu_photos, R.id.menu_video);
    }

    @Override
    public boolean onItemSelected(int id) {
        // Any id not matched, including menu_news, leaves result at 0 and shows the wall page.
        int result = 0;
        switch (id) {
            case R.id.menu_friends:
                result = 1;
                break;
            case R.id.menu_groups:
                result = 2;
                break;
            case R.id.menu_photos:
                result = 3;
                break;
            case R.id.menu_video:
                result = 4;
                break;
        }
        // The pager still holds the old fragment at this point, until the forced notify below.
        this.activePages[0] = this.defaultPages[result];
        // makes the adapter drop its pages so the new first page is shown
        this.suppressTabUpdate = true;
        viewPager.getAdapter().notifyDataSetChanged();
        // Reset right away so later position queries use the default behavior.
        this.suppressTabUpdate = false;
        // Re-links the tabs so their titles, including the arrow title for slot 0, are built
        // again.
        this.tabLayout.setupWithViewPager(this.viewPager);
        return true;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.frame_news_v2_fragment;
    }

    @Override
    public int getMenuResId() {
        return R.menu.news_menu;
    }
}
