/*
 * Loads a paged post feed and exposes it to the UI as LiveData. The constructor requests the first
 * page; loadNextPage and refresh ask for later or fresh pages using the nextFrom cursor. Each
 * reply fills the shared profile and group maps, then turns posts into PostItems carrying an
 * author name and avatar. Subclasses choose the request through createRequest, which is called
 * once per page. The loading flag allows one request at a time, and the generation counter lets
 * reset discard replies from requests still in flight.
 */
package unnamed;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

public abstract class BaseListViewModel extends androidx.lifecycle.ViewModel {
    /**
     * One list instance is kept for the life of the model; pages are appended to it and it is
     * cleared in place, so observers always receive the same object.
     */
    private androidx.lifecycle.MutableLiveData<ArrayList<WallFragment.PostItem>> items = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<LoadState> loadState = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Profiles are keyed by their id and groups by a positive id; posts refer to groups with the
     * negated id.
     */
    private SparseArray<UserOrGroup> profiles = new SparseArray<>();
    private SparseArray<UserOrGroup> groups = new SparseArray<>();
    /**
     * Cursor returned by the last page; null asks for the first page.
     */
    private String nextFrom = null;
    private boolean moreAvailable = true;
    /**
     * Incremented by reset; each request captures the value it started with and ignores its reply
     * if the value has changed since.
     */
    private int generation;
    private boolean loading;

    public BaseListViewModel() {
        items.setValue(new ArrayList<>());
        // Runs at construction, so the model must be created on the main thread, where
        // LiveData.setValue is allowed.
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

    /**
     * Goes through loadNextPage, so it is skipped while a page is loading; a feed whose last page
     * was reached asks for its first page again.
     */
    public void refresh() {
        nextFrom = null;
        moreAvailable = true;
        loadNextPage();
    }

    public void loadNextPage() {
        // Blocks a second request until the current one succeeds or fails.
        if (loading) return;
        if (moreAvailable) requestPage(nextFrom);
    }

    private void requestPage(String startFrom) {
        loadState.setValue(LoadState.LOADING);
        loading = true;
        final int gen = generation;
        NewsfeedRequest request = createRequest();
        request.param("count", 20);
        // The first page is sent without start_from.
        if (startFrom != null) request.param("start_from", startFrom);
        request.exec(new ApiCallback<NewsfeedRequest.Result>() {
            @Override
            public void onSuccess(NewsfeedRequest.Result result) {
                // A reset since this request started makes its result stale, so nothing is
                // changed.
                if (gen != generation) return;
                // A first-page reply replaces the list, so refresh swaps in new content instead of
                // appending to the old.
                if (startFrom == null) {
                    clear();
                }
                for (UserProfile p : result.profiles) {
                    profiles.put(p.id, p.getPresenter());
                }
                for (UserProfile g : result.groups) {
                    groups.put(g.id, g.getPresenter());
                }
                ArrayList<WallFragment.PostItem> posts = new ArrayList<>(result.items.size());
                for (FeedPost post : result.items) {
                    WallFragment.PostItem item = new WallFragment.PostItem();
                    item.post = post;
                    // Replies are attributed to fromId, other posts to sourceId. A negative id
                    // such as -42 misses the profiles map and is found as 42 in groups.
                    UserOrGroup p = findProfile(post.isReply() ? post.fromId : post.sourceId);
                    if (p != null) {
                        item.text = p.name;
                        item.avatarUrl = p.photoUrl;
                        item.isFromAd = p.verified;
                    } else {
                        item.text = "DELETED";
                        item.avatarUrl = "";
                        item.isFromAd = false;
                    }
                    if (post.signerId != 0)
                        item.repostLabel = findProfile(post.signerId).name;
                    posts.add(item);
                }
                nextFrom = result.nextFrom;
                // A missing cursor marks the last page, so loadNextPage stops requesting until
                // refresh or reset sets moreAvailable again.
                if (nextFrom == null) moreAvailable = false;

                items.getValue().addAll(posts);
                // postValue is used because this callback may run off the main thread; it
                // re-delivers the same list that was just extended.
                items.postValue(items.getValue());
                // loading is cleared before LOADED is posted, so a page can be requested as soon
                // as observers see LOADED.
                loading = false;
                loadState.postValue(LoadState.LOADED);
            }

            private UserOrGroup findProfile(int id) {
                UserOrGroup p = profiles.get(id);
                if (p != null) return p;
                UserOrGroup group = groups.get(-id);
                if (group != null) return group;
                // Falls back to an empty UserOrGroup, so callers never receive null.
                return new UserOrGroup();
            }

            @Override
            public void onFailed(Exception e) {
                if (gen != generation) return;
                // Clearing loading lets a later loadNextPage retry the same cursor, since nextFrom
                // is unchanged on failure.
                loading = false;
                loadState.postValue(LoadState.ERROR);
            }
        });
    }

    public void reset() {
        loadState.getValue();
        // Invalidates any request still in flight and unblocks new ones; reset issues no request
        // itself, so the list stays empty until loadNextPage or refresh.
        generation++;
        loading = false;
        clear();
        // Notifies observers with the emptied list on the main thread.
        items.setValue(items.getValue());
    }

    // Also runs on the request's worker thread, so it must not call setValue.
    private void clear() {
        groups.clear();
        profiles.clear();
        nextFrom = null;
        moreAvailable = true;
        items.getValue().clear();
    }

    protected abstract NewsfeedRequest createRequest();
}
