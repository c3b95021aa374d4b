/*
 * Loads a paged discover feed into LiveData, much like BaseListViewModel but always with a
 * DiscoverFeedRequest. The constructor fetches the first page and loadNextPage follows the
 * nextFrom cursor. Each reply adds profiles and groups to shared maps and wraps posts in PostItems
 * named after their source. Overlapping requests are held back only through the current loadState
 * value.
 */
package unnamed;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import ru.quavorio.sovalite.core.api.ApiCallback;

public class NewsFeedViewModel extends androidx.lifecycle.ViewModel {
    private androidx.lifecycle.MutableLiveData<ArrayList<WallFragment.PostItem>> items = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<LoadState> loadState = new androidx.lifecycle.MutableLiveData<>();
    private SparseArray<UserOrGroup> profiles = new SparseArray<>();
    private SparseArray<UserOrGroup> groups = new SparseArray<>();
    private String nextFrom = null;
    private boolean moreAvailable = true;

    public NewsFeedViewModel() {
        // Runs at construction, so the model must be created on the main thread, where setValue is
        // allowed.
        items.setValue(new ArrayList<>());
        requestPage(null);
    }

    public LiveData<ArrayList<WallFragment.PostItem>> getItems() {
        return items;
    }

    public LiveData<LoadState> getLoadState() {
        return loadState;
    }

    public SparseArray<UserOrGroup> getProfiles() {
        return profiles;
    }

    public SparseArray<UserOrGroup> getGroups() {
        return groups;
    }

    public int getItemCount() {
        return items.getValue().size();
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public void refresh() {
        nextFrom = null;
        moreAvailable = true;
        loadNextPage();
    }

    public void loadNextPage() {
        // requestPage sets LOADING synchronously, while LOADED and ERROR arrive through postValue,
        // so calls are ignored until that later value is delivered.
        if (loadState.getValue() == LoadState.LOADING) return;
        if (moreAvailable) requestPage(nextFrom);
    }

    private void requestPage(String startFrom) {
        loadState.setValue(LoadState.LOADING);
        DiscoverFeedRequest request = new DiscoverFeedRequest();
        request.param("count", 20);
        if (startFrom != null) request.param("start_from", startFrom);
        request.exec(new ApiCallback<DiscoverFeedRequest.DiscoverResult>() {
            @Override
            public void onSuccess(DiscoverFeedRequest.DiscoverResult result) {
                // A first-page reply clears the previous list, maps and cursor before adding the
                // new page.
                if (startFrom == null) {
                    reset();
                }
                for (UserOrGroup p : result.profiles) {
                    profiles.put(p.id, p);
                }
                for (UserOrGroup g : result.groups) {
                    groups.put(g.id, g);
                }
                ArrayList<WallFragment.PostItem> posts = new ArrayList<>(result.posts.size());
                for (FeedPost post : result.posts) {
                    WallFragment.PostItem item = new WallFragment.PostItem();
                    item.post = post;
                    // Only sourceId is used; a negative id such as -7 misses profiles and is
                    // looked up as 7 in groups.
                    UserOrGroup p = findProfile(post.sourceId);
                    if (p != null) {
                        item.text = p.name;
                        item.avatarUrl = p.photoUrl;
                        item.isFromAd = p.verified;
                    } else {
                        item.text = "DELETED";
                        item.avatarUrl = "";
                        item.isFromAd = false;
                    }
                    posts.add(item);
                }
                nextFrom = result.nextFrom;
                // A null cursor marks the last page.
                if (nextFrom == null) moreAvailable = false;

                items.getValue().addAll(posts);
                // postValue re-delivers the same list instance that was just extended.
                items.postValue(items.getValue());
                loadState.postValue(LoadState.LOADED);
            }

            private UserOrGroup findProfile(int id) {
                UserOrGroup p = profiles.get(id);
                if (p != null) return p;
                return groups.get(-id);
            }

            @Override
            public void onFailed(Exception e) {
                // ERROR ends the LOADING guard, so loadNextPage can retry from the unchanged
                // cursor.
                loadState.postValue(LoadState.ERROR);
            }
        });
    }

    /**
     * Clears data in place without notifying item observers and without requesting a page.
     */
    public void reset() {
        loadState.getValue();
        groups.clear();
        profiles.clear();
        nextFrom = null;
        moreAvailable = true;
        items.getValue().clear();
    }
}
