/*
 * Hosts six news fragments in a pager, keeping the first one, NewsFragment, in a field so that a
 * selected feed list can be applied to it. Tapping the current tab while on the first tab fetches
 * the feed lists with a progress dialog and offers them, headed by the plain news entry, in a
 * chooser dialog. scrollToTop hands the request to the visible tab first; if that tab has nothing
 * to scroll and news swipes are disabled, a category menu opens instead, and its items map to
 * pager positions.
 */
package ru.quavorio.sovalite.fragments.news;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.NewsfeedGetLists;
import ru.quavorio.sovalite.dialogfragments.menu.SimpleMenuBottomSheetDialogFragment;
import ru.quavorio.sovalite.fragments.base.BigTabsFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.fragments.news.categories.AudiosNewsFragment;
import ru.quavorio.sovalite.fragments.news.categories.FriendsNewsFragment;
import ru.quavorio.sovalite.fragments.news.categories.NewsFragment;
import ru.quavorio.sovalite.fragments.news.categories.PhotosNewsFragment;
import ru.quavorio.sovalite.fragments.news.categories.TopNewsFragment;
import ru.quavorio.sovalite.fragments.news.categories.VideosNewsFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

/**
 * Fragment that contains all news tabs
 */
public class NewsTabsFragment extends BigTabsFragment implements SLRootFragment, SimpleMenuBottomSheetDialogFragment.OnMenuItemClickListener {
    /**
     * Kept as a field because the feed list dialog in onCurrentTabClicked calls setFeedList on it.
     */
    private NewsFragment news = new NewsFragment();

    @Override
    protected ToolbarFragment[] createFragments() {
        // Array order sets the pager positions that onMenuItemClicked relies on: news 0, top 1,
        // friends 2, photos 3, videos 4, audios 5.
        return new ToolbarFragment[]{news, new TopNewsFragment(), new FriendsNewsFragment(), new PhotosNewsFragment(),
                new VideosNewsFragment(), new AudiosNewsFragment()};
    }

    @Override
    public void onCurrentTabClicked() {
        super.onCurrentTabClicked();
        // Only the first tab supports choosing a feed list.
        if (pager.getCurrentItem() == 0) {
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.loading));
            pd.show();
            // The request runs with a callback, so the dialog is built and shown by posting to the
            // UI handler.
            new NewsfeedGetLists().exec(new ApiCallback<VKArrayList<NewsfeedGetLists.FeedList>>() {
                @Override
                public void onSuccess(VKArrayList<NewsfeedGetLists.FeedList> response) {
                    pd.cancel();
                    // Index 0 holds the plain news entry and the list titles follow, so with 3
                    // lists the array has 4 items and choice i maps to response index i - 1.
                    String[] lists = new String[response.size() + 1];
                    lists[0] = getString(R.string.news);
                    for (int i = 0; i < response.size(); i++)
                        lists[i + 1] = response.get(i).title;
                    ViewUtils.uiHandler.post(() -> new AlertDialog.Builder(getActivity()).setTitle(R.string.lists).setItems(lists, (dialog, i) -> {
                        // Choosing 0 sets the feed list to null for the plain news feed;
                        // notifyChanged then refreshes the tabs.
                        if (i == 0)
                            news.setFeedList(null);
                        else
                            news.setFeedList(response.get(i - 1));
                        notifyChanged();
                    }).create().show());
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    // On failure no dialog is shown; the progress dialog is only dismissed.
                    ViewUtils.uiHandler.post(pd::cancel);
                }
            });
        }
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With swipes disabled, scrollToTop opens the category menu as another way to change tabs.
        pager.disableSwipes = Prefs.isNewsSwipesDisabled();
    }

    @Override
    public boolean scrollToTop() {
        // Every fragment from createFragments must implement SLRootFragment for this cast to
        // succeed.
        if (((SLRootFragment) fragments[pager.getCurrentItem()]).scrollToTop())
            return true;
        // Read again here rather than cached, so the current preference decides whether the menu
        // opens.
        if (Prefs.isNewsSwipesDisabled()) {
            SimpleMenuBottomSheetDialogFragment.newInstance(R.menu.news_menu).show(getChildFragmentManager(), "news_category");
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClicked(int id) {
        // Ids without a matching case leave the pager unchanged, yet the click is still reported
        // as handled.
        switch (id) {
            case R.id.simple:
                pager.setCurrentItem(0);
                break;
            case R.id.top:
                pager.setCurrentItem(1);
                break;
            case R.id.friends:
                pager.setCurrentItem(2);
                break;
            case R.id.photos:
                pager.setCurrentItem(3);
                break;
            case R.id.videos:
                pager.setCurrentItem(4);
                break;
            case R.id.audios:
                pager.setCurrentItem(5);
                break;
        }
        return true;
    }
}
