/*
 * Animates ViewPager pages by position. Pages at or left of the current slot show normally, a page
 * between 0 and 1 is held in place while it fades and shrinks, and pages beyond either side are
 * hidden.
 */
package unnamed;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position < -1)
            page.setAlpha(0);
        else if(position <= 0){
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        }else if(position <= 1){
            // Offsetting by -position times width cancels the pager's own slide; at position 0.5
            // alpha is 0.5 and scale 0.875.
            page.setTranslationX(-position * page.getWidth());
            float scaleFactor = Math.abs(0.25f * position);
            page.setAlpha(1 - Math.abs(position));
            page.setScaleX(1 - scaleFactor);
            page.setScaleY(1 - scaleFactor);
        }else
            page.setAlpha(0);
    }
}
