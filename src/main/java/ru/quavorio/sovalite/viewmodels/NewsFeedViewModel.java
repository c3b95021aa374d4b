/*
 * Holds the paged news feed for the UI, requesting pages with NewsfeedGet and a start_from cursor
 * taken from the previous response. load() fetches the next page and reload() fetches the first
 * one, and each is ignored while the state is LOADING; restart() skips that check. Every request
 * captures the current generation, and a callback whose generation no longer matches returns
 * without touching anything. A first-page success clears items, owners and the cursor before the
 * new page is appended to the single list that observers hold.
 */
package ru.quavorio.sovalite.viewmodels;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.NewsfeedGet;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.fragments.news.NewsFragment.NewsEntryItem;
import ru.quavorio.sovalite.utils.generic.DataState;

public class NewsFeedViewModel extends ViewModel {
    private static final int POSTS_TO_LOAD_PER_REQUEST_COUNT = 20;

    // lists
    private MutableLiveData<List<NewsEntryItem>> mNews;
    private MutableLiveData<DataState> mState;

    private SparseArray<Owner> mGroups;
    private SparseArray<Owner> mProfiles;

    // paginations
    private String mNextFrom;
    /**
     * Set false when a response has no next cursor; only clear(), run for a first-page success,
     * sets it back to true.
     */
    private boolean mHasNext;
    // a response from before the last restart is dropped
    private int mGeneration;

    public NewsFeedViewModel() {
        mNews = new MutableLiveData<>();
        mState = new MutableLiveData<>();

        mGroups = new SparseArray<>();
        mProfiles = new SparseArray<>();

        mNextFrom = null;
        mHasNext = true;

        mNews.setValue(new ArrayList<>());
        // Here the state is still unset and mHasNext is true, so this requests the first page.
        load();
    }

    public LiveData<List<NewsEntryItem>> getNews() {
        return mNews;
    }

    public LiveData<DataState> getState() {
        return mState;
    }

    public SparseArray<Owner> getGroups() {
        return mGroups;
    }

    public SparseArray<Owner> getProfiles() {
        return mProfiles;
    }

    public boolean canLoadMore() {
        return mHasNext;
    }

    public int getNewsCount() {
        // Not null: the list set in the constructor is only changed in place and posted again.
        return mNews.getValue().size();
    }

    public void load() {
        if (mState.getValue() == DataState.LOADING) return;

        if(mHasNext) loadNews(mNextFrom);
    }

    public void reload() {
        if (mState.getValue() == DataState.LOADING) return;

        loadNews(null);
    }

    /**
     * For an account change: a page still loading for the old account is dropped and the first
     * page is requested at once.
     */
    public void restart() {
        // Example: a page requested under generation 0 is still loading; restart makes the counter
        // 1, so the old response fails the generation check in onSuccess and neither clears nor
        // appends.
        mGeneration++;
        loadNews(null);
    }

    private void loadNews(String from) {
        // Captured per request so the callback can compare it with the field when the response
        // comes back.
        final int generation = mGeneration;

        mState.setValue(DataState.LOADING);

        NewsfeedGet request = new NewsfeedGet();
        request.param("count", POSTS_TO_LOAD_PER_REQUEST_COUNT);

        if (from != null)
            request.param("start_from", from);

        request.exec(new ApiCallback<NewsfeedGet.Response>() {
            @Override
            public void onSuccess(NewsfeedGet.Response data) {
                if (generation != mGeneration) return;
                // Clearing waits for success, so the old feed stays shown until the new first page
                // arrives.
                if (from == null) {
                    clear();
                }

                for (Owner p : data.profiles) {
                    mProfiles.put(p.id, p);
                }

                for (Owner g : data.groups) {
                    mGroups.put(g.id, g);
                }
                ArrayList<NewsEntryItem> newsfeed = new ArrayList<>(data.entries.size());

                for (NewsEntry e : data.entries) {
                    NewsEntryItem item = new NewsEntryItem();
                    item.entry = e;

                    Owner source = findOwner(e.source);
                    // An entry whose source is in neither map takes its name, photo, verified and
                    // canRepost values from a new empty Owner.
                    if (source == null) {
                        source = new Owner();
                    }
                    item.ownerName = source.name;
                    item.ownerPhoto = source.avatar;
                    item.verified = source.verified;
                    item.canRepost = source.canRepost;

                    newsfeed.add(item);
                }

                mNextFrom = data.nextFrom;
                if (mNextFrom == null)
                    mHasNext = false;

                mNews.getValue().addAll(newsfeed);
                // Posting the same mutated list object notifies observers of the appended items.
                mNews.postValue(mNews.getValue());

                mState.postValue(DataState.LOADED);
            }

            // Positive ids are looked up as profiles and the negated id as a group: source -12
            // misses profiles and returns group 12.
            private Owner findOwner(int id) {
                Owner source = mProfiles.get(id);

                if (source != null) return source;

                return mGroups.get(-id);
            }

            @Override
            public void onFailed(Exception e) {
                // An older request's failure must not set ERROR over the LOADING state of the
                // newer request.
                if (generation != mGeneration) return;
                mState.postValue(DataState.ERROR);
            }
        });
    }

    private void clear() {
        mState.getValue();

        mGroups.clear();
        mProfiles.clear();
        mNextFrom = null;

        mHasNext = true;

        mNews.getValue().clear();
    }
}
