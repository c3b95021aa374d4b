/*
 * Keeps a paged list of discover feed items for the UI and fetches the pages through DiscoverGet.
 * The constructor asks for the first page. load() asks for the next page with the saved cursor,
 * and reload() asks for the first page again; both return at once while the state is LOADING. Each
 * response adds its profiles and groups to two id-keyed maps, turns its entries into items named
 * after their source owner, and appends them to the one list that observers receive.
 */
package ru.quavorio.sovalite.viewmodels;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.DiscoverGet;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.fragments.news.NewsFragment.NewsEntryItem;
import ru.quavorio.sovalite.utils.generic.DataState;

public class DiscoverViewModel extends ViewModel {
    private static final int POSTS_TO_LOAD_PER_REQUEST_COUNT = 20;

    private MutableLiveData<ArrayList<NewsEntryItem>> mDiscoverEntries;
    private MutableLiveData<DataState> mState;

    private SparseArray<Owner> mProfiles;
    private SparseArray<Owner> mGroups;

    private String mNextFrom;
    /**
     * Becomes false once a response carries no next cursor, and goes back to true only when a
     * first-page response runs clear().
     */
    private boolean mHasNext;

    public DiscoverViewModel() {
        mDiscoverEntries = new MutableLiveData<>();
        mState = new MutableLiveData<>();
        mProfiles = new SparseArray<>();
        mGroups = new SparseArray<>();

        mNextFrom = null;
        mHasNext = true;

        mDiscoverEntries.setValue(new ArrayList<>());
        load(null);
    }

    public LiveData<ArrayList<NewsEntryItem>> getDiscoverEntries() {
        return mDiscoverEntries;
    }

    public LiveData<DataState> getState() {
        return mState;
    }

    public SparseArray<Owner> getProfiles() {
        return mProfiles;
    }

    public SparseArray<Owner> getGroups() {
        return mGroups;
    }

    public int getEntriesCount() {
        // The list is set in the constructor and only changed in place afterwards, so getValue()
        // is not null here.
        return mDiscoverEntries.getValue().size();
    }

    public boolean canLoadMore() {
        return mHasNext;
    }

    public void reload() {
        // A reload asked for during any load is dropped, not queued.
        if (mState.getValue() == DataState.LOADING) return;
        load(null);
    }

    public void load() {
        if (mState.getValue() == DataState.LOADING) return;

        // After the last page this returns without changing the state.
        if (mHasNext) load(mNextFrom);

    }

    private void load(String from) {

        mState.setValue(DataState.LOADING);

        DiscoverGet request = new DiscoverGet();
        request.param("count", POSTS_TO_LOAD_PER_REQUEST_COUNT);

        if (from != null) {
            request.param("start_from", from);
        }

        request.exec(new ApiCallback<ru.quavorio.sovalite.core.api.news.DiscoverGet.Response>() {
            @Override
            public void onSuccess(DiscoverGet.Response data) {
                // Clearing waits for a successful first-page response, so old items stay shown
                // until then and a failed reload keeps them.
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

                    // findOwner tries the profiles map with the source id, then the groups map
                    // with the id negated: source -5 misses profiles and finds group 5.
                    Owner source = findOwner(e.source);
                    if (source != null) {
                        item.ownerName = source.name;
                        item.ownerPhoto = source.avatar;
                        item.verified = source.verified;
                    } else {
                        // A source found in neither map gets a placeholder name, an empty photo
                        // and no verified mark.
                        item.ownerName = "DELETED";
                        item.ownerPhoto = "";
                        item.verified = false;
                    }

                    newsfeed.add(item);
                }

                mNextFrom = data.nextFrom;
                if (mNextFrom == null)
                    mHasNext = false;

                mDiscoverEntries.getValue().addAll(newsfeed);
                // The list was changed in place and is posted again as the same object, so
                // observers are told about the appended items.
                mDiscoverEntries.postValue(mDiscoverEntries.getValue());

                mState.postValue(DataState.LOADED);
            }

            private Owner findOwner(int id) {
                Owner source = mProfiles.get(id);

                if (source != null) return source;

                return mGroups.get(-id);
            }

            @Override
            public void onFailed(Exception e) {
                // Only the state changes; items, cursor and owner maps keep their previous values.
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

        mDiscoverEntries.getValue().clear();
    }
}
