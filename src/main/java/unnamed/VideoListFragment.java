/*
 * Runs a video search for the query and appends each page of profile results to the list inherited
 * from PeopleSearchFragment, then shows them through the main handler; on failure the exception is
 * logged and the error state shown.
 */
package unnamed;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class VideoListFragment extends PeopleSearchFragment {
    @Override
    public void loadPage(String query, int offset, int pageSize) {
        // VideoSearchRequest takes the page size before the offset.
        new VideoSearchRequest(query, pageSize, offset).exec(new ApiCallback<PagedList<ProfileSearchRequest.Result>>() {
            @Override
            public void onSuccess(PagedList<ProfileSearchRequest.Result> result) {
                loadResult(result);
            }

            public void loadResult(PagedList<ProfileSearchRequest.Result> result) {
                items.addAll(result);
                getMainHandler().post(VideoListFragment.this::showContent);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getMainHandler().post(VideoListFragment.this::showError);
            }
        });
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.profiles_videos);
    }
}
