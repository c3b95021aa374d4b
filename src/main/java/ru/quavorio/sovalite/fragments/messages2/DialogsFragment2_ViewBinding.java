/*
 * Connects the views of a dialogs screen layout to the fields of a DialogsFragment2 and routes
 * four clicks to its handler methods. The constructor looks up each view by id in the source view
 * and stores it on the target. For each clickable view it installs a debouncing listener that
 * calls the matching method on the target. References to the four clickable views are kept here so
 * unbind can detach their listeners later, and unbind must run at most once.
 */
package ru.quavorio.sovalite.fragments.messages2;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DialogsFragment2_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, so null here means the binding has already been released.
     */
    private DialogsFragment2 target;

    /**
     * Kept only so unbind can remove the listener; the target's own errorContainer field is nulled
     * separately.
     */
    private View errorContainerView;
    private View searchOverlayView;
    private View fabView;
    private View favoritesView;

    public DialogsFragment2_ViewBinding(final DialogsFragment2 target, View source) {
        this.target = target;

        View view;
        // Each lookup fails with an exception if the id is absent from source, so the layout must
        // contain every view listed here; the typed variant also checks the view's class.
        target.toolbarStroke = Utils.findRequiredView(source, 2131362998, "field 'toolbarStroke'");
        target.accountAvatar = Utils.findRequiredViewAsType(source, 2131362093, "field 'accountAvatar'", SimpleDraweeView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, 2131362099, "field 'refreshLayout'", SwipeRefreshLayout.class);
        // This view is both a field and a click target, so it is stored on the target and in the
        // local copy that unbind uses.
        view = Utils.findRequiredView(source, 2131362161, "field 'errorContainer' and method 'errorClicked'");
        target.errorContainer = view;
        errorContainerView = view;
        // The debouncing listener drops repeated clicks that arrive in quick succession, so one
        // tap runs errorClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.errorClicked();
            }
        });
        target.dialogsRecycler = Utils.findRequiredViewAsType(source, 2131362098, "field 'dialogsRecycler'", RecyclerView.class);
        target.shimmerLoader = Utils.findRequiredViewAsType(source, 2131362433, "field 'shimmerLoader'", ShimmerFrameLayout.class);
        target.searchTabs = Utils.findRequiredViewAsType(source, 2131362104, "field 'searchTabs'", TabLayout.class);
        view = Utils.findRequiredView(source, 2131362103, "field 'searchOverlay' and method 'onEmptyClick'");
        target.searchOverlay = view;
        searchOverlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEmptyClick();
            }
        });
        target.searchPager = Utils.findRequiredViewAsType(source, 2131362106, "field 'searchPager'", ViewPager.class);
        target.searchEdit = Utils.findRequiredViewAsType(source, 2131362776, "field 'searchEdit'", EditText.class);
        target.searchBar = Utils.findRequiredView(source, 2131362770, "field 'searchBar'");
        target.title = Utils.findRequiredViewAsType(source, 2131362503, "field 'title'", TextView.class);
        target.topMenu = Utils.findRequiredView(source, 2131362083, "field 'topMenu'");
        // The fab and favorites views are click targets only, and the target holds no field for
        // them.
        view = Utils.findRequiredView(source, 2131362192, "method 'fabClicked'");
        fabView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fabClicked();
            }
        });
        view = Utils.findRequiredView(source, 2131362094, "method 'favoritesClicked'");
        favoritesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.favoritesClicked();
            }
        });
    }

    @Override
    public void unbind() {
        DialogsFragment2 target = this.target;
        // The target reference is set to null right after this check, so a second unbind fails
        // here instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarStroke = null;
        target.accountAvatar = null;
        target.refreshLayout = null;
        target.errorContainer = null;
        target.dialogsRecycler = null;
        target.shimmerLoader = null;
        target.searchTabs = null;
        target.searchOverlay = null;
        target.searchPager = null;
        target.searchEdit = null;
        target.searchBar = null;
        target.title = null;
        target.topMenu = null;

        // Removing the listeners stops the anonymous classes, which capture the target, from
        // keeping the fragment reachable through the views.
        errorContainerView.setOnClickListener(null);
        errorContainerView = null;
        searchOverlayView.setOnClickListener(null);
        searchOverlayView = null;
        fabView.setOnClickListener(null);
        fabView = null;
        favoritesView.setOnClickListener(null);
        favoritesView = null;
    }
}
