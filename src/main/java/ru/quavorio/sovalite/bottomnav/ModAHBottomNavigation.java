package ru.quavorio.sovalite.bottomnav;

import android.content.Context;
import android.util.AttributeSet;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * The dock of MainActivity2 (R.id.bottom_nav); its tabs come from BottomNavTab.
 */
public class ModAHBottomNavigation extends AHBottomNavigation {
    public ModAHBottomNavigation(Context context) {
        super(context);
    }

    public ModAHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
