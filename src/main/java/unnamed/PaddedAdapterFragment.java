/*
 * Base fragment that stores top and bottom padding passed in through PaddedScreen and shows it in
 * one of two ways. When a subclass turns shouldApplyPadding on, the padding goes onto the
 * fragment's view. Otherwise it appears as spacer rows in the RecyclerView adapter returned by
 * wrapAdapter. That wrapper puts an empty row sized to topPadding at position 0 and one sized to
 * bottomPadding at the end, shifts inner positions and view types, and forwards the inner
 * adapter's change notifications with the shift applied. setTopPadding and setBottomPadding
 * refresh the matching spacer row and view padding, and navigation calls go through the hosting
 * MainActivity2.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;

public abstract class PaddedAdapterFragment extends Fragment implements PaddedScreen {
    private int topPadding;
    private int bottomPadding;
    private RecyclerView.Adapter wrappedAdapter;

    protected void setTopPaddingSilently(int topPadding) {
        this.topPadding = topPadding;
    }

    @Override
    public void setTopPadding(int topPadding) {
        // Once a non-zero top padding is set, a later zero is ignored; setTopPaddingSilently
        // bypasses this check and every refresh.
        if (this.topPadding != 0 && topPadding == 0) {
            return;
        }
        this.topPadding = topPadding;
        if (wrappedAdapter != null) {
            // Row 0 of the wrapped adapter is the top spacer, so rebinding it picks up the new
            // height.
            wrappedAdapter.notifyItemChanged(0);
        }
        // getView() is null before the view is created and after it is destroyed; in that case
        // onViewCreated applies the stored values later.
        if (shouldApplyPadding() && getView() != null) {
            getView().setPadding(0, topPadding, 0, getView().getPaddingBottom());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldApplyPadding() && getView() != null) {
            getView().setPadding(0, topPadding, 0, bottomPadding);
        }
    }

    @Override
    public Context getContext() {
        // Returns the static application instance instead of the host activity, whether or not the
        // fragment is attached.
        return SVApp.instance;
    }

    public void closePage() {
        // Assumes the host activity is MainActivity2; any other activity type fails the cast with
        // ClassCastException.
        if (getActivity() != null) {
            ((MainActivity2) getActivity()).goBackNow();
        }
    }

    @Override
    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        if (wrappedAdapter != null) {
            // The last row is the bottom spacer; with an empty inner adapter the count is 2, so
            // this targets position 1.
            wrappedAdapter.notifyItemChanged(wrappedAdapter.getItemCount() - 1);
        }
        if (shouldApplyPadding() && getView() != null) {
            getView().setPadding(0, getView().getPaddingTop(), 0, bottomPadding);
        }
        onBottomInsetChanged(padding);
    }

    /**
     * Called with each new bottom padding (the inset MainActivity2 hands to its screens).
     */
    public void onBottomInsetChanged(int bottomInset) {
    }

    public void navigateTo(Fragment fragment) {
        showFragment(fragment);
    }

    protected int getTopPadding() {
        return topPadding;
    }

    protected int getBottomPadding() {
        return bottomPadding;
    }

    /**
     * Returns the wrapper that should be set on the RecyclerView in place of adapter; each call
     * replaces wrappedAdapter and registers another observer on adapter.
     */
    protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        wrappedAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // View types 0 and 1 are the top and bottom spacers and get bare Views; inner
                // types are stored shifted up by 2, so wrapper type 5 maps back to inner type 3.
                if (type <= 1) {
                    return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                    };
                } else {
                    return adapter.onCreateViewHolder(parent, type - 2);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Spacers get LayoutParams created here when the bare View has none, with height
                // set to topPadding or bottomPadding; inner rows bind at position - 1, so wrapper
                // position 3 binds inner item 2.
                if (position == 0 || position == getItemCount() - 1) {
                    View view = holder.itemView;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(0, 0);
                    }
                    params.height = position == 0 ? topPadding : bottomPadding;
                    view.setLayoutParams(params);
                } else {
                    adapter.onBindViewHolder(holder, position - 1);
                }
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : (position == getItemCount() - 1 ? 1 :
                        adapter.getItemViewType(position - 1) + 2);
            }

            @Override
            public int getItemCount() {
                // Always two rows more than the inner adapter: with 4 inner items, positions 0 and
                // 5 are spacers and 1 to 4 map to inner 0 to 3.
                return adapter.getItemCount() + 2;
            }

            @Override
            public long getItemId(int position) {
                // Spacers use their own position as id, while inner rows keep the inner adapter's
                // ids.
                if (position == 0) {
                    return position;
                } else if (position == getItemCount() - 1) {
                    return position;
                } else {
                    return adapter.getItemId(position - 1);
                }
            }
        };
        // The wrapper is captured in a final local, so the observer keeps notifying the wrapper it
        // was built with even if a later wrapAdapter call replaces wrappedAdapter.
        final RecyclerView.Adapter wrapper = wrappedAdapter;
        // Notifications on the inner adapter are passed to the wrapper, shifted down one row for
        // the top spacer.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                wrapper.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                wrapper.notifyItemRangeChanged(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                wrapper.notifyItemRangeChanged(positionStart + 1, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                wrapper.notifyItemRangeInserted(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                wrapper.notifyItemRangeRemoved(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                // A moved range is replayed as single moves with both ends shifted by one; moving
                // 2 items from 0 to 5 notifies 1→6 and then 2→7.
                for (int i = 0; i < itemCount; i++) {
                    wrapper.notifyItemMoved(fromPosition + 1 + i, toPosition + 1 + i);
                }
            }
        });
        return wrappedAdapter;
    }

    /**
     * Off by default, so padding shows only through spacer rows or a subclass's own handling.
     */
    protected boolean shouldApplyPadding() {
        return false;
    }

    @Override
    public void onLayoutReady() {
    }
}
