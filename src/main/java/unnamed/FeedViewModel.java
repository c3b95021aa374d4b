/*
 * Holds a news feed screen's data as LiveData: a paged list of post rows, the story groups shown
 * above it, and a load state. fetchPage starts each load. When it loads from the top it may fetch
 * stories first and then chain into requestItems, which either asks the server for 20 posts or
 * replays the news cache through the same callback. Every load captures the generation counter,
 * and any callback whose generation no longer matches is dropped, so applyFilter discards answers
 * meant for an earlier filter. userInfo and groupInfo map owner ids to the display data used to
 * build rows.
 */
package unnamed;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

public class FeedViewModel extends ViewModel {
    private androidx.lifecycle.MutableLiveData<List<WallFragment.PostItem>> items = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<LoadState> state = new androidx.lifecycle.MutableLiveData<>();
    private androidx.lifecycle.MutableLiveData<List<StoryGroup>> storyGroups = new androidx.lifecycle.MutableLiveData<>();
    private SparseArray<UserOrGroup> groupInfo = new SparseArray<>(), userInfo = new SparseArray<>();
    private SparseArray<UserProfile> profiles = new SparseArray<>();
    /**
     * Paging cursor taken from the last result; null asks for the first page.
     */
    private String nextFrom = null;
    private boolean moreAvailable = true;
    private NewsfeedListsRequest.NewsfeedList filter;
    /**
     * Bumped only by applyFilter; callbacks compare their captured value to it and return early on
     * a mismatch.
     */
    private int generation = 0;

    public FeedViewModel() {
        storyGroups.setValue(new ArrayList<>());
        items.setValue(new ArrayList<>());
        // Starts the first load: state is still null and moreAvailable is true, so this reaches
        // fetchPage(null, false).
        loadMore();
    }

    public void applyFilter(NewsfeedListsRequest.NewsfeedList list) {
        filter = list;
        // Invalidates in-flight callbacks from the previous filter before the list is cleared.
        generation++;
        reset();
        state.postValue(LoadState.LOADING);
        fetchPage(null, true);
    }

    public SparseArray<UserProfile> getProfiles() {
        return profiles;
    }

    public androidx.lifecycle.MutableLiveData<List<StoryGroup>> getStoryGroups() {
        return storyGroups;
    }

    public LiveData<List<WallFragment.PostItem>> getItems() {
        return items;
    }

    public LiveData<LoadState> getState() {
        return state;
    }

    public SparseArray<UserOrGroup> getGroupInfo() {
        return groupInfo;
    }

    public SparseArray<UserOrGroup> getUserInfo() {
        return userInfo;
    }

    public boolean hasMore() {
        return moreAvailable;
    }

    public int getItemCount() {
        return items.getValue().size();
    }

    public void loadMore() {
        // A load in progress blocks another one, so the same cursor is not fetched twice at once.
        if (state.getValue() == LoadState.LOADING) return;
        if (moreAvailable)
            fetchPage(nextFrom, false);
    }

    public void refresh() {
        if (state.getValue() == LoadState.LOADING) return;
        // Starting from a null cursor with the force flag reloads the first page even when
        // automatic news reload is turned off.
        fetchPage(null, true);
    }

    public void addPage(List<StoryGroup> newStoryGroups, SparseArray<UserProfile> newProfiles) {
        // Story groups are appended into the existing list and profiles are merged by id; the same
        // list is then posted so observers see the change.
        storyGroups.getValue().addAll(newStoryGroups);
        for (int i = 0; i < newProfiles.size(); i++) {
            profiles.put(newProfiles.keyAt(i), newProfiles.valueAt(i));
        }
        storyGroups.postValue(storyGroups.getValue());
    }

    private void fetchPage(String from, boolean needForceReload) {
        // Uses setValue rather than postValue, so the LOADING state is visible at once to the
        // guards in loadMore and refresh.
        state.setValue(LoadState.LOADING);
        final int requestGeneration = generation;
        // Stories are fetched only for a first page, with network, and when auto reload is on or
        // the caller forces it; otherwise posts are requested directly.
        if (from == null && LongPollManager.isNetworkAvailable() && (!AppSettings.isDisableNewsAutoReload() || needForceReload)) {
            new GetStoriesRequest(0).exec(new ApiCallback<GetStoriesRequest.StoriesResult>() {
                @Override
                public void onSuccess(GetStoriesRequest.StoriesResult result) {
                    handleStories(result);
                }

                public void handleStories(GetStoriesRequest.StoriesResult result) {
                    if (requestGeneration != generation) return;
                    // A successful story fetch replaces the groups and profiles rather than adding
                    // to them, then moves on to the first page of posts.
                    storyGroups.getValue().clear();
                    storyGroups.postValue(storyGroups.getValue());
                    FeedViewModel.this.profiles.clear();
                    addPage(result.stories, result.profiles);
                    requestItems(null, needForceReload);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    // A story failure ends the load with ERROR, and no post request is made.
                    if (requestGeneration != generation) return;
                    state.postValue(LoadState.ERROR);
                }
            });
        } else {
            requestItems(from, needForceReload);
        }
    }

    private void requestItems(String from, boolean needForceReload) {
        final int requestGeneration = generation;
        ApiCallback<NewsfeedRequest.Result> callback = new ApiCallback<NewsfeedRequest.Result>() {
            @Override
            public void onSuccess(NewsfeedRequest.Result result) {
                handleResult(result);
            }

            public void handleResult(NewsfeedRequest.Result result) {
                if (requestGeneration != generation) return;
                // A null cursor means this result is a first page, so the old rows, lookups and
                // stored cache are dropped before it is added.
                if (from == null) {
                    reset();
                    NewsCacheStore.clearNewsCache();
                }
                for (UserProfile profile : result.profiles) {
                    // Users are keyed by their id and groups by theirs; findOwner tells them apart
                    // by the sign of a post's source id.
                    userInfo.put(profile.id, profile.getPresenter());
                    ImCache.saveUser(profile);
                }
                for (UserProfile profile : result.groups) {
                    groupInfo.put(profile.id, profile.getPresenter());
                    ImCache.saveUser(profile);
                }

                List<WallFragment.PostItem> postItems = new ArrayList<>(result.items.size());
                for (FeedPost post : result.items) {
                    WallFragment.PostItem postItem = new WallFragment.PostItem();
                    postItem.post = post;
                    UserOrGroup ownerInfo = findOwner(post.sourceId);
                    if (ownerInfo == null) ownerInfo = new UserOrGroup();
                    postItem.text = ownerInfo.name;
                    postItem.avatarUrl = ownerInfo.photoUrl;
                    // Owner fields are copied into the row as they stand: verified into isFromAd
                    // and open into isLast.
                    postItem.isFromAd = ownerInfo.verified;
                    postItem.isLast = ownerInfo.open;
                    // A nonzero signer id puts the signer's name into the row's repostLabel.
                    if (post.signerId != 0) {
                        UserOrGroup signerInfo = findOwner(post.signerId);
                        postItem.repostLabel = signerInfo.name;
                    }
                    postItems.add(postItem);
                    // Each post is written to the news cache, so it can be replayed later without
                    // a request.
                    NewsCacheStore.saveNews(post);
                }
                nextFrom = result.nextFrom;
                // A null cursor from the server ends paging; moreAvailable stays false until reset
                // sets it back to true.
                if (nextFrom == null)
                    moreAvailable = false;
                // Rows are appended to the live list in place, and that same list is posted.
                items.getValue().addAll(postItems);
                items.postValue(items.getValue());
                state.postValue(LoadState.LOADED);
            }

            // Looks the id up as a user first, then as a group under the negated id. For example,
            // source id -42 finds group 42. An unknown id gives an empty UserOrGroup, never null.
            private UserOrGroup findOwner(int id) {
                UserOrGroup result = userInfo.get(id);
                if (result != null) return result;
                // groups are stored under the negated owner id
                result = groupInfo.get(-id);
                if (result != null) return result;
                return new UserOrGroup();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                if (requestGeneration != generation) return;
                state.postValue(LoadState.ERROR);
            }
        };
        // A request is sent only with network and when a later page is wanted, auto reload is on,
        // or the reload is forced.
        if (LongPollManager.isNetworkAvailable() && (from != null || !AppSettings.isDisableNewsAutoReload() || needForceReload)) {
            NewsfeedRequest request = new NewsfeedRequest();
            // Pages hold 20 posts. The cursor is sent only for later pages, and the list id only
            // when a filter is set.
            request.param("count", 20);
            if (from != null)
                request.param("start_from", from);
            if (filter != null)
                request.setSourceList(filter.id);
            request.exec(callback);
        } else {
            // no request: show the cached news instead
            reset();
            callback.onSuccess(NewsCacheStore.loadNewsCache());
        }
    }

    /**
     * Clears rows and owner lookups in place and reopens paging. Nothing is posted here, so
     * observers see the emptied list only with the next posted value.
     */
    private void reset() {
        state.getValue();
        groupInfo.clear();
        userInfo.clear();
        nextFrom = null;
        moreAvailable = true;
        items.getValue().clear();
    }
}
