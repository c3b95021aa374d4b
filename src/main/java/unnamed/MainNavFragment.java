/*
 * Shows a tabbed news screen with six child pages, the first a WallFragment. Reselecting the first
 * tab loads the feed lists, offers them in a dialog and sets the chosen one as the wall's category
 * before reloading the tabs. When news swipes are disabled in settings, swiping in the pager is
 * turned off, and a back press the current page does not consume opens a bottom-sheet menu whose
 * items jump to tab positions.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class MainNavFragment extends BaseTabsFragment implements SimpleMenuBottomSheetFragment.OnMenuItemClickListener, BackPressHandler {
    /**
     * Must stay first in createChildFragments, because the category dialog casts fragments[0] to
     * WallFragment.
     */
    private WallFragment defaultPage = new WallFragment();

    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        return new ToolbarTextFragment[] {
                defaultPage,
                new NewsPageFragment(),
                new FriendsPageFragment(),
                new GroupsPageFragment(),
                new PhotosPageFragment(),
                new VideosPageFragment(),
        };
    }

    @Override
    public void onTabReselected() {
        super.onTabReselected();
        if (this.viewPager.getCurrentItem() == 0) { // if 'all', show feed types
            final ProgressDialog dialog = new ProgressDialog(this.getActivity());
            dialog.setMessage(this.getString(R.string.loading_feed));
            dialog.show();
            new NewsfeedListsRequest().exec(new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    onCategoriesLoaded((PagedList) result);
                }

                public void onCategoriesLoaded(PagedList<NewsfeedListsRequest.NewsfeedList> result) {
                    dialog.cancel();
                    // One more entry than the lists: index 0 is "all news" and list i goes to
                    // index i + 1, so 3 lists give 4 entries.
                    String[] categories = new String[result.size() + 1];
                    categories[0] = MainNavFragment.this.getString(R.string.all_news);
                    for (int i = 0; i < result.size(); i++)
                        categories[i + 1] = result.get(i).title;

                    // The dialog is built through mainHandler, the same way the failure path
                    // cancels the progress dialog.
                    UiHelper.mainHandler.post(() -> showCategoryDialog(categories, result));
                }

                private void showCategoryDialog(String[] categories, PagedList result) {
                    new AlertDialog.Builder(MainNavFragment.this.getActivity()).setTitle(R.string.feed).setItems(categories, (d, which) -> {
                        // Entry 0 clears the category; any other entry maps back by one, so
                        // choosing entry 2 sets result.get(1).
                        if (which == 0)
                            ((WallFragment) MainNavFragment.this.fragments[0]).setCategory(null);
                        else
                            ((WallFragment) MainNavFragment.this.fragments[0]).setCategory((NewsfeedListsRequest.NewsfeedList) result.get(which - 1));

                        // The tabs are reloaded only after the new category is set.
                        MainNavFragment.this.reloadTabs();
                    }).create().show();
                }

                @Override
                public void onFailed(Exception x) {
                    // A failure only logs the exception and closes the progress dialog; no message
                    // is shown.
                    x.printStackTrace();
                    UiHelper.mainHandler.post(dialog::cancel);
                }
            });
        }
    }

    @Override
    public void reloadTabs() {
        super.reloadTabs();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once when the view is created, so a changed setting applies from the next view
        // creation.
        this.viewPager.swipeDisabled = AppSettings.isDisableNewsSwipes();
    }

    @Override
    public boolean handleBackPress() {
        // the cast requires every child fragment to implement BackPressHandler
        if (((BackPressHandler) this.fragments[this.viewPager.getCurrentItem()]).handleBackPress()) {
            return true;
        } else if (AppSettings.isDisableNewsSwipes()) {
            SimpleMenuBottomSheetFragment.newInstance(R.menu.simple_news_menu).show(this.getChildFragmentManager(), "news_category");
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(int id) {
        // menu_news selects tab 0, the wall page, and menu_all selects tab 1, the
        // NewsPageFragment; an unmatched id changes nothing but still returns true.
        switch (id) {
            case R.id.menu_news:
                this.viewPager.setCurrentItem(0);
                break;
            case R.id.menu_all:
                this.viewPager.setCurrentItem(1);
                break;
            case R.id.menu_friends:
                this.viewPager.setCurrentItem(2);
                break;
            case R.id.menu_groups:
                this.viewPager.setCurrentItem(3);
                break;
            case R.id.menu_photos:
                this.viewPager.setCurrentItem(4);
                break;
            case R.id.menu_video:
                this.viewPager.setCurrentItem(5);
                break;
        }
        return true;
    }
}
