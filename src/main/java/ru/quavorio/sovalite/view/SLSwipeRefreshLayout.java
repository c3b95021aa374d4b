/*
 * A SwipeRefreshLayout that only forwards its two constructors and adds no behaviour of its own.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SLSwipeRefreshLayout extends SwipeRefreshLayout {
    public SLSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
