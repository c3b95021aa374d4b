package ru.quavorio.sovalite.view.statusbaralert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * A strip over the status bar area with a short text and an optional spinner. It lives in the
 * activity's decor view; StatusBarAlert.hide() removes it from there and marks it detached.
 */
public class StatusBarAlertView extends LinearLayout {
    public boolean detached = true;
    private final TextView textView;
    private final ProgressBar progressBar;
    long duration;
    boolean autoHide;
    /** Posted by show() with auto hide; a hide() drops it, so it can't hide a later alert. */
    Runnable autoHideRunnable;
    /** Posted by show(); a hide() that comes before it runs drops it. */
    final Runnable slideIn = () -> {
        setTranslationY(-getHeight());
        animate().translationY(0).setDuration(200).start();
    };

    StatusBarAlertView(Context context) {
        super(context);
        setId(R.id.status_bar_alert);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(SVApp.resolveColor(R.attr.colorAccent));
        int statusBarHeight = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }
        setPadding(0, statusBarHeight, 0, SVApp.dpToPx(2));
        progressBar = new ProgressBar(context);
        int size = SVApp.dpToPx(12);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.setMarginEnd(SVApp.dpToPx(6));
        addView(progressBar, progressParams);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds the strip to the top of the activity's decor view, hidden until show().
     */
    public void attachTo(Activity activity) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        setVisibility(View.INVISIBLE);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        detached = false;
    }

    /**
     * Slides the strip in from above; with auto hide it goes away again after the duration.
     */
    public void show(Activity activity) {
        if (detached) {
            attachTo(activity);
        }
        setVisibility(View.VISIBLE);
        post(slideIn);
        if (autoHide) {
            autoHideRunnable = () -> StatusBarAlert.hide(activity, null);
            postDelayed(autoHideRunnable, duration);
        }
    }
}
