/*
 * Decides, on the first window-insets pass, whether a window whose cutout touches the top edge
 * should draw under a transparent status bar. On API 28 and later, an insets listener on the given
 * view inspects the cutout rectangles. Below that, the view only gets the fullscreen system UI
 * flag.
 */
package ru.quavorio.cupertinolib.utils;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class DisplayCutoutHelper {
    public static void applyCutoutMode(View listenerView, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The lambda captures both the window and the view, so the handler can change window
            // flags and later remove itself from the same view.
            listenerView.setOnApplyWindowInsetsListener((v, windowInsets) -> applyCutoutInsets(window, listenerView, v, windowInsets));
        } else {
            listenerView.setSystemUiVisibility(listenerView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // With a cutout at the top edge, content is laid out under a transparent status bar
    private static WindowInsets applyCutoutInsets(Window window, View listenerView, View v, WindowInsets windowInsets) {
        DisplayCutout cutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
        if (cutout != null) {
            for (Rect bounds : cutout.getBoundingRects()) {
                // Only a rectangle whose top is 0 touches the top edge. The first such rectangle
                // decides and returns at once, so the listener stays installed and runs again on
                // later inset passes.
                if (bounds.top == 0) {
                    int newOptions = listenerView.getSystemUiVisibility();

                    if ((newOptions & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) <= 0) {
                        newOptions = newOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    }

                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    window.setStatusBarColor(Color.TRANSPARENT);
                    listenerView.setSystemUiVisibility(newOptions | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                    return windowInsets.consumeDisplayCutout();
                }
            }
        }
        // When there is no cutout, or none at the top, the listener removes itself so the check is
        // not repeated. Both exits consume the cutout, so children receive insets without it.
        listenerView.setOnApplyWindowInsetsListener(null);
        return windowInsets.consumeDisplayCutout();
    }
}
