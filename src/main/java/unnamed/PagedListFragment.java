/*
 * Shows a list that loads in pages and asks for the next page as the user nears its end. The
 * loaded rows, the count loaded so far and whether more may exist live in a ViewModel, and
 * observers copy them into fields that the adapter and scroll listener read. Subclasses implement
 * loadPage to fetch count rows from an offset and hand the results to postItems, which appends
 * them on the main thread and shows the content. A reload resets the ViewModel first.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PagedListFragment<Data, Holder extends PagedListFragment.ItemHolder<Data>> extends RecyclerListFragment {
    private ListViewModel viewModel;
    private int loadedCount;
    private List<Data> items = Collections.emptyList();
    private boolean hasMore;
    /**
     * Offset of the last requested page, or -1 when none; it keeps loadData from asking for the
     * same offset twice.
     */
    private int lastOffset = -1;

    protected abstract void loadPage(int count, int offset);

    protected abstract Class<? extends Holder> getHolderClass();

    protected abstract int getPageSize();

    /**
     * This runs during the base constructor, so a subclass's getHolderClass must not read the
     * subclass's own fields, which are not yet set.
     */
    private Class<? extends Holder> holderClass = getHolderClass();

    protected Holder createHolder(ViewGroup viewGroup) {
        try {
            // Holders need a public constructor taking the parent ViewGroup; if reflection fails,
            // the trace is printed and null is returned.
            return holderClass.getConstructor(ViewGroup.class).newInstance(viewGroup);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
        viewModel.items.observe(this, this::setItems);
        viewModel.hasMore.observe(this, this::setHasMore);
        viewModel.offset.observe(this, this::setLoadedCount);
    }

    private void setItems(List items) {
        this.items = items;
        getAdapter().notifyDataSetChanged();
    }

    private void setHasMore(Boolean more) {
        hasMore = more;
    }

    private void setLoadedCount(Integer loadedCount) {
        this.loadedCount = loadedCount;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: with 50 rows, a last visible position of 40 or more starts the next
                // page, unless a load is running, the list is empty or hasMore is false.
                if (lastVisibleItem >= items.size() - 10 && !isLoading() && canLoadMore() && hasMore) {
                    loadNextPage();
                }
            }
        });
    }

    /**
     * Paging starts only once the first page has arrived; the first page comes from load().
     */
    protected boolean canLoadMore() {
        return !items.isEmpty();
    }

    /**
     * Requests the next page while the loaded rows stay on screen.
     */
    protected void loadNextPage() {
        reloadSilently();
    }

    public static class ListViewModel extends ViewModel {
        private MutableLiveData<List<Object>> items = new MutableLiveData<>();
        private MutableLiveData<Boolean> hasMore = new MutableLiveData<>();
        private MutableLiveData<Integer> offset = new MutableLiveData<>();

        public ListViewModel() {
            super();
            // setValue comes first so that resetState can read and clear a non-null list; the same
            // list instance is then reused and reposted.
            items.setValue(new ArrayList<Object>());
            resetState();
        }

        private void resetState() {
            offset.postValue(0);
            hasMore.postValue(true);
            items.getValue().clear();
            items.postValue(items.getValue());
        }

        private void addToItems(List<Object> more) {
            List<Object> old = items.getValue();
            old.addAll(more);
            items.postValue(old);
            // An empty page marks the end of the data.
            if (more.isEmpty()) {
                hasMore.postValue(false);
            }
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                holder.bind(PagedListFragment.this, items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
    }

    @Override
    protected void onBeforeReload() {
        viewModel.resetState();
        // Forgets the last requested offset so that loading from offset 0 is allowed again.
        lastOffset = -1;
    }

    protected void postItems(List<Data> more) {
        getMainHandler().post(() -> appendItems(more));
    }

    private void appendItems(List more) {
        viewModel.addToItems(more);
        // The new offset is computed from the field copy of the previous one; for example, 20 rows
        // loaded and 20 arriving posts 40.
        viewModel.offset.postValue(loadedCount + more.size());
        // A PagedList whose total equals this page's size also marks the end.
        if (more instanceof PagedList && ((PagedList) more).getTotalCount() == more.size()) {
            viewModel.hasMore.postValue(false);
        }
        showContent();
    }

    @Override
    protected final void loadData() {
        setLoading(true);
        // Example: loadedCount 40 and lastOffset 40 skips the request, so a second trigger before
        // the offset moves does nothing beyond setLoading.
        if (lastOffset != loadedCount) {
            loadPage(getPageSize(), loadedCount);
            lastOffset = loadedCount;
        }
    }

    protected void clearState() {
        viewModel.resetState();
    }

    protected List<Data> getItems() {
        return items;
    }

    protected void publishItems() {
        // Republishes the current list, so subclasses can edit getItems() in place and then update
        // observers and the adapter.
        viewModel.items.postValue((List<Object>) items);
    }

    public static abstract class ItemHolder<Data> extends RecyclerView.ViewHolder {
        /**
         * Inflates the row layout against the parent without attaching it.
         */
        public ItemHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        public <T extends View> T findView(int id) {
            return itemView.findViewById(id);
        }

        public abstract <F extends PagedListFragment> void bind(F fragment, Data data);
    }
}
