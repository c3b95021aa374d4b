/*
 * Lays its children out as equal squares in one row. onMeasure sizes each child to the largest
 * square that fits both the height and an even share of the width. onLayout centers the children
 * on fixed slots at one, three and five sixths of the width, and centers them vertically.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PlayerControls extends ViewGroup {
    public PlayerControls(Context context) {
        super(context);
    }

    public PlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize with 0 takes the spec size only for EXACTLY; AT_MOST and UNSPECIFIED give 0,
        // so this view needs fixed dimensions.
        int selfHeight = resolveSize(0, heightMeasureSpec);
        int selfWidth = resolveSize(0, widthMeasureSpec);
        int cnt = getChildCount();
        // Example: 600x120 with three children gives min(120, 200) = 120 px squares.
        int maxSize = (int) Math.min(selfHeight, ((float) selfWidth) / cnt);
        int size = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < cnt; i++) {
            getChildAt(i).measure(size, size);
        }
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sixths give three slot centers: a width of 600 puts them at 100, 300 and 500.
        int threeX = (r - l) / 6; // для трёх отступов
        int selfHeight = b - t;
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View view = getChildAt(i);
            // The center of child i sits at (2i+1) sixths, and subtracting half the child's width
            // centers it there.
            int x = threeX * 2 * i + threeX - view.getMeasuredWidth() / 2;
            int y = (selfHeight - view.getMeasuredHeight()) / 2;
            getChildAt(i).layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }
}
