/*
 * Base preference screen that nests the list from BasePreferenceFragment in a layout with its own
 * toolbar and title, and keeps both in step with padding values set on it. onCreateView places the
 * list into that layout's column_frame and turns off appear and disappear animations.
 * onViewCreated then runs initToolbar, which fills the options menu into the toolbar, sets the
 * title, applies stored padding again and rebuilds a top list inset from the toolbar height on
 * each toolbar layout change. setTopPadding grows the toolbar and pushes the title down by the
 * padding, setBottomPadding pads the root view, and dividers are drawn above preference category
 * rows.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.view.recycler.DividerDecoration;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;

public abstract class ToolbarFragment extends BasePreferenceFragment implements PaddedScreen {
    private Toolbar toolbar;
    private TextView titleView;
    private View rootView;
    private int topPadding;
    int bottomPadding;
    /**
     * Kept so the current toolbar-height inset can be removed before its replacement is added.
     */
    private InsetDecoration insetDecoration;

    @Override
    public Context getContext() {
        return SVApp.instance;
    }

    public String getTitle() {
        return getResources().getString(getTitleResId());
    }

    public int getTitleResId() {
        return 2131886155;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(2131558735, container, false);
        // The superclass's list view is nested in this fragment's own layout, which becomes the
        // fragment's root view.
        View tcView = super.onCreateView(inflater, container, savedInstanceState);
        // Returning false from both methods gives appearing and vanishing items no animation,
        // while moves and changes still use the default animator.
        getListView().setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateAppearance(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                return false;
            }

            @Override
            public boolean animateDisappearance(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                return false;
            }
        });
        ViewGroup containerView = parentView.findViewById(R.id.column_frame);
        containerView.addView(tcView);
        return parentView;
    }

    @Override
    public void showFragment(Fragment fragment) {
        if (getActivity() != null) {
            ((MainActivity2) getActivity()).showFragment(fragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
    }

    private void initToolbar(View root) {
        toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        toolbar.getMenu().clear();
        // The toolbar's own menu is cleared and refilled through onCreateOptionsMenu, and item
        // clicks are routed to onOptionsItemSelected.
        onCreateOptionsMenu(toolbar.getMenu(), new MenuInflater(getActivity()));
        titleView = root.findViewById(R.id.titleText);
        titleView.setText(getTitle());
        UiHelper.attachScrollFade(getListView(), root.findViewById(R.id.toolbar_divider));
        ViewGroup containerView = root.findViewById(R.id.column_frame);
        // onLayoutReady runs before the stored paddings are applied again; with toolbar now set,
        // setTopPadding sizes it instead of calling initToolbar again.
        onLayoutReady();
        setTopPadding(topPadding);
        setBottomPadding(bottomPadding);
        // On every toolbar layout change the list's top inset is rebuilt from the toolbar's
        // measured height, which includes the padding added in setTopPadding.
        toolbar.addOnLayoutChangeListener(this::updateDecoration);
        // Stored so getContentView has a root to fall back on while getView() returns null.
        rootView = root;
        applyTitleAlignment();
    }

    private void updateDecoration(View v, int left, int top, int right, int bottom,
                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (insetDecoration != null) {
            getListView().removeItemDecoration(insetDecoration);
        }
        // Only a top inset is set, equal to the toolbar height: a 56 px bar with 24 px padding
        // gives 80 px above the first item; bottom space comes from setBottomPadding as view
        // padding.
        insetDecoration = new InsetDecoration(toolbar.getHeight(), 0, 1, 1);
        getListView().addItemDecoration(insetDecoration);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The built-in divider is removed and replaced by a decoration that draws a divider only
        // above category rows after the first row.
        setDivider((Drawable) null);
        RecyclerView view = getListView();
        view.addItemDecoration(new DividerDecoration() {
            @SuppressLint("RestrictedApi")
            @Override
            protected boolean shouldDrawDivider(int position) {
                // Row 0 never gets a divider; other rows get one only when the adapter is a
                // PreferenceGroupAdapter and the item is a PreferenceCategory.
                if (position == 0) {
                    return false;
                } else {
                    boolean isCategory = false;
                    RecyclerView.Adapter adapter = view.getAdapter();
                    if (adapter instanceof PreferenceGroupAdapter) {
                        PreferenceGroupAdapter preferenceAdapter = (PreferenceGroupAdapter) adapter;
                        isCategory = preferenceAdapter.getItem(position) instanceof PreferenceCategory;
                    }
                    return isCategory;
                }
            }

            @Override
            public boolean isDividerOnTop() {
                return true;
            }
        });
    }

    @Override
    public void onLayoutReady() {
    }

    public void applyTitleAlignment() {
        int gravity = AppSettings.getToolbarGravityFlag();
        // CENTER already centres vertically; other gravities get CENTER_VERTICAL added so the
        // title stays vertically centred.
        titleView.setGravity(gravity == Gravity.CENTER ? gravity : gravity | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // A centred title drops its side margins, other gravities get 16 dp on both sides; a value
        // other than START, END or CENTER changes the margins but not the text alignment.
        if (gravity == Gravity.CENTER) {
            params.rightMargin = params.leftMargin = 0;
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            if (gravity == Gravity.START) {
                titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            } else if (gravity == Gravity.END) {
                titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            }
            params.leftMargin = params.rightMargin = SVApp.dpToPx(16.0f);
        }
    }

    @Override
    public void setBottomPadding(int padding) {
        View view = getContentView();
        bottomPadding = padding;
        if (view != null) {
            // Only the bottom padding changes and the other sides keep their values; without a
            // view the value is stored and applied by initToolbar.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
        }
    }

    @Override
    public void setTopPadding(int padding) {
        // A non-zero top padding is never replaced by zero.
        if (topPadding != 0 && padding == 0) {
            return;
        }
        // When the toolbar is not set up yet but a view exists, initToolbar runs first and calls
        // back into this method with the old stored padding before the new one is saved.
        if (toolbar == null && getContentView() != null) {
            initToolbar(getContentView());
        }
        topPadding = padding;
        RecyclerView view = getListView();
        if (view != null && view.getAdapter() != null) {
            view.getAdapter().notifyItemChanged(0);
        }
        // Reads a dimension from one theme attribute, defaulting to 0, and recycles the TypedArray
        // straight away.
        TypedArray a = SVApp.instance.obtainStyledAttributes(new int[]{2130968580});
        int actionBarHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
        if (toolbar != null && titleView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            // The toolbar height becomes that dimension plus the padding (56 + 24 = 80 px), and
            // the title is pushed down by the padding.
            params.height = actionBarHeight + padding;
            toolbar.setLayoutParams(params);
            titleView.setPadding(0, padding, 0, 0);
        }
    }

    private View getContentView() {
        // Falls back to the root stored by initToolbar when getView() returns null.
        return getView() != null ? getView() : rootView;
    }
}
