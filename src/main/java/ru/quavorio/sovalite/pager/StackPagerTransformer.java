/*
 * Animates ViewPager page changes so that the incoming page appears to stack onto the current one.
 * Pages at or left of centre stay fully shown and unscaled. A page to the right is held in place,
 * fading in and growing as it arrives. Pages further than one width away become invisible.
 */
package ru.quavorio.sovalite.pager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * StackPagerTransformer allows to animate ViewPager switches with a simple stacking behavior.
 */
public class StackPagerTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        if (position < -1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (position <= 1) {
            // This cancels the pager's own rightward offset, so the incoming page sits directly
            // over the current page instead of sliding in.
            page.setTranslationX(-position * page.getWidth());

            // For example, position 0.5 gives a scale of 0.875 and an alpha of 0.5, and position 1
            // gives 0.75 and 0.
            float scale = Math.abs(0.25f * position);

            page.setAlpha(1 - Math.abs(position));
            page.setScaleX(1 - scale);
            page.setScaleY(1 - scale);
        } else {
            page.setAlpha(0);
        }
    }
}
