/*
 * Reuses SearchAllFragment's list and display but fetches only people hints through SearchUsers,
 * with the query, offset and count supplied by the base search flow. The response is a list of the
 * same SearchAll.Hint type, so it goes into the inherited data list unchanged.
 */
package ru.quavorio.sovalite.fragments.search;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.search.SearchAll;
import ru.quavorio.sovalite.core.api.search.SearchUsers;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class SearchUsersFragment extends SearchAllFragment {
    @Override
    public void onSearch(String query, int offset, int count) {
        // SearchUsers takes the count before the offset, the reverse of onSearch's parameter
        // order.
        new SearchUsers(query, count, offset).exec(new ApiCallback<VKArrayList<SearchAll.Hint>>() {
            @Override
            public void onSuccess(VKArrayList<SearchAll.Hint> response) {
                // Results are appended on the main thread just before onLoaded, and failures are
                // logged before onError.
                getHandler().post(() -> {
                    data.addAll(response);
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(SearchUsersFragment.this::onError);
            }
        });
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.search_people);
    }
}
