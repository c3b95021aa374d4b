/*
 * Search component for the dialogs screen, with two result pages: dialogs and messages. Before the
 * overlay opens, the search bar fades and slides in over 150 ms, and the parent's open animation
 * starts only when this finishes. After a close, the bar plays the same motion backwards and is
 * then removed from layout.
 */
package ru.quavorio.sovalite.fragments.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.quavorio.sovalite.fragments.search.AbstractSearchFragment;
import ru.quavorio.sovalite.fragments.search.SearchDialogsFragment;
import ru.quavorio.sovalite.fragments.search.SearchMessagesFragment;

public class DialogsSearchComponent extends GrouppedSearchComponent {
    private static final int ANIM_DURATION = 150;

    private RelativeLayout.LayoutParams iconsParams;

    @Override
    protected AbstractSearchFragment[] createFragments() {
        return new AbstractSearchFragment[]{new SearchDialogsFragment(), new SearchMessagesFragment()};
    }

    @Override
    protected void preOpen(Runnable r) {
        searchBar.setVisibility(View.VISIBLE);
        // Read once at the start; if the bar has not been laid out yet this is 0, and only the
        // alpha animates.
        float height = searchBar.getHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
        ValueAnimator a = ValueAnimator.ofFloat(0, 1).setDuration(ANIM_DURATION);
        a.addUpdateListener(animation -> {
            float val = (float) animation.getAnimatedValue();
            searchBar.setAlpha(val);
            // The margin runs from minus the bar height up to 0; with a 120 px bar at val 0.25, it
            // is -90 px.
            params.bottomMargin = (int)(-height * (1 - val));
            searchBar.requestLayout();
        });
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                r.run();
            }
        });
        a.start();
    }

    @Override
    protected void postOpen(boolean open) {
        // Only a close is animated here; on open, preOpen has already shown the bar.
        if (!open) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
            float height = searchBar.getHeight();
            ValueAnimator a = ValueAnimator.ofFloat(1, 0).setDuration(ANIM_DURATION);
            a.addUpdateListener(animation -> {
                float val = (float) animation.getAnimatedValue();
                searchBar.setAlpha(val);
                params.bottomMargin = (int)(-height * (1 - val));
                searchBar.requestLayout();
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bar is set to GONE after the fade so that, while hidden, it takes no
                    // space, and preOpen can show it again later.
                    searchBar.setVisibility(View.GONE);
                }
            });
            a.start();
        }
    }
}
