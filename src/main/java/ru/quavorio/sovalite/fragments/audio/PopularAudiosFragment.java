/*
 * Hosts two pages of popular tracks in a pager: tab 0 is a PopularAudiosSubFragment made with
 * removeLocal 0, tab 1 one made with removeLocal 1. onCreate replaces the fields with any children
 * the child fragment manager already holds, so the pager adapter and the inset methods use the
 * same instances. Inset calls are passed on to both children, with the status bar inset increased
 * by this fragment's toolbar height. The search views of the shared music layout are hidden.
 */
package ru.quavorio.sovalite.fragments.audio;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.base.TabbedFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class PopularAudiosFragment extends TabbedFragment {
    /**
     * The child fragments are created once with the parent, or taken over from the restored
     * child fragments, and handed out by the pager adapter.
     * This lets the inset calls below reach the instances being shown.
     */
    private PopularAudiosSubFragment allFrag = constructFragment(0);
    /**
     * Built with argument 1, which onCreate uses to tell the restored tabs apart.
     */
    private PopularAudiosSubFragment foreignFrag = constructFragment(1);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children built by constructFragment always carry arguments, and any child whose
        // removeLocal value is not 1 is taken as the first tab.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof PopularAudiosSubFragment) {
                if (f.getArguments().getInt(PopularAudiosSubFragment.EXTRA_REMOVE_LOCAL) == 1) {
                    foreignFrag = (PopularAudiosSubFragment) f;
                } else {
                    allFrag = (PopularAudiosSubFragment) f;
                }
            }
        }
    }

    @Override
    public PagerAdapter createPagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount is 2, so positions are 0 and 1; any position other than 1 gives the
                // first tab.
                switch (position) {
                    case 1: {
                        return foreignFrag;
                    }
                    default: {
                        return allFrag;
                    }
                }
            }

            @Override
            public @NotNull CharSequence getPageTitle(int position) {
                return getResources().getString(position == 0 ? R.string.music_popular_tab_all : R.string.music_popular_tab_foreign);
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
    }

    /**
     * removeLocal is stored in the arguments so it survives recreation; the child reads it in its
     * own onCreate.
     */
    private PopularAudiosSubFragment constructFragment(int removeLocal) {
        PopularAudiosSubFragment fragment = new PopularAudiosSubFragment();
        Bundle args = new Bundle();
        args.putInt(PopularAudiosSubFragment.EXTRA_REMOVE_LOCAL, removeLocal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // music_fragment also contains search views, which this screen does not use.
        view.findViewById(R.id.music_search).setVisibility(View.GONE);
        view.findViewById(R.id.search_shadow).setVisibility(View.GONE);
        view.findViewById(R.id.search_recycler).setVisibility(View.GONE);
        view.findViewById(R.id.pb_search_loader).setVisibility(View.GONE);
        // Applies the status bar inset to both children as soon as the view exists.
        consumeStatusBar(getStatusBarHeight());
    }

    @Override
    public void consumeNavigationBar(int consume) {
        super.consumeNavigationBar(consume);
        allFrag.consumeNavigationBar(consume);
        foreignFrag.consumeNavigationBar(consume);
    }

    /**
     * Every call returns the same shared handler from ViewUtils.
     */
    public Handler getHandler() {
        return ViewUtils.uiHandler;
    }

    @Override
    public void consumeStatusBar(int consume) {
        super.consumeStatusBar(consume);
        // Children report a toolbar height of 0, so they receive the parent's toolbar height on
        // top of the status bar: with an inset of 24 and a toolbar of 56, each child gets 80.
        allFrag.consumeStatusBar(consume + getToolbarHeight());
        foreignFrag.consumeStatusBar(consume + getToolbarHeight());
    }

    @Override
    public int getBaseTabbedFragmentLayout() {
        return R.layout.music_fragment;
    }
}
