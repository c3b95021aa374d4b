/*
 * Base loading fragment whose content is a full-size SLRecyclerView, with the layout manager and
 * adapter supplied by subclasses. createContentView builds the list for each new view and adds an
 * InsetDecoration that carries the current padding and spacing. setTopPadding and setBottomPadding
 * swap that decoration for a new one, so insets follow later padding changes. The list's layout is
 * frozen while the loading state is shown and unfrozen after a full data refresh when content
 * appears, and a toolbar tap scrolls back to the top unless a subclass turns that off.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.SLRecyclerView;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;

/**
 * Base fragment for showing lists using {@link RecyclerView}
 */
public abstract class RecyclerListFragment extends ShimmerLoadingFragment {
    protected SLRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private InsetDecoration itemDecoration;

    public <T extends RecyclerView.LayoutManager> T getLayoutManager() {
        // Unchecked cast: the caller chooses T, and a wrong type fails with ClassCastException
        // where the result is assigned.
        return (T) layoutManager;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        Context context = container.getContext();
        recyclerView = new SLRecyclerView(context);
        recyclerView.setId(R.id.recycler);
        recyclerView.setFitsSystemWindows(true);
        recyclerView.setBackgroundColor(SVApp.resolveColor(2130968658));
        // The created layout manager and adapter are kept in fields, so getLayoutManager,
        // getAdapter and onToolbarClick reach the same instances.
        recyclerView.setLayoutManager(layoutManager = createLayoutManager());
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setAdapter(adapter = createAdapter());
        if (isScrollToTopEnabled()) {
            getToolbar().setOnClickListener(this::onToolbarClick);
        }
        if (isHeaderHidden()) {
            contentView.setVisibility(View.GONE);
        } else {
            UiHelper.attachScrollFade(recyclerView, contentView);
        }
        // A decoration already built by setTopPadding or setBottomPadding, possibly before any
        // view existed, is reused so the list starts with the latest insets.
        if (itemDecoration == null) {
            this.itemDecoration = new InsetDecoration(getTopPadding(), getBottomPadding(), getHorizontalSpacing(), getVerticalSpacing());
        }
        recyclerView.addItemDecoration(itemDecoration);
        return recyclerView;
    }

    private void onToolbarClick(View v) {
        // Lists with two or fewer adapter items are left where they are.
        if (adapter.getItemCount() > 2) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * @return whether recycler view scrolls to top on toolbar click
     */
    protected boolean isScrollToTopEnabled() {
        return true;
    }

    protected boolean isHeaderHidden() {
        return false;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new FastScrollLinearLayoutManager(getActivity());
    }

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
        // The old decoration is removed first so its insets are not added twice; the new one is
        // kept even without a list and is added by createContentView later.
        if (itemDecoration != null && recyclerView != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new InsetDecoration(topPadding, getBottomPadding(), getHorizontalSpacing(), getVerticalSpacing());
        if (recyclerView != null)
            recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void setBottomPadding(int bottomPadding) {
        super.setBottomPadding(bottomPadding);
        if (itemDecoration != null && recyclerView != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new InsetDecoration(getTopPadding(), bottomPadding, getHorizontalSpacing(), getVerticalSpacing());
        if (recyclerView != null)
            recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void updateLoadingState() {
        super.updateLoadingState();
        // The list is frozen after the superclass switches to the loading view; recyclerView
        // exists here because load and onViewCreated only reach this after createContentView has
        // run.
        recyclerView.setLayoutFrozen(true);
    }

    @Override
    public void showContent() {
        if (recyclerView != null) {
            // A full change notification rebinds everything loaded while the list was frozen,
            // before layout resumes.
            adapter.notifyDataSetChanged();
            recyclerView.setLayoutFrozen(false);
        }
        super.showContent();
    }

    /**
     * Adapter rows before the first item. Package-private, so ChatFragment's own getTopOffset()
     * (another package) stays apart from it.
     */
    int getTopOffset() {
        return 0;
    }

    protected int getHorizontalSpacing() {
        return 1;
    }

    protected int getVerticalSpacing() {
        return 1;
    }
}
