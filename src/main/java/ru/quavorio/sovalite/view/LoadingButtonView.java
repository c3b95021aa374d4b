/*
 * Shows a button that swaps its title for a spinner while some work runs. The constructor inflates
 * the child layout into the view itself and reads the title text and one theme color from XML
 * attributes. That color goes to both the title and the spinner tint. setLoading then flips which
 * child is visible and whether the view accepts clicks. The constructor ends with
 * setLoading(false), so each new instance starts with the title shown and clicks on.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import ru.quavorio.sovalite.R;

public class LoadingButtonView extends FrameLayout {
    /**
     * With attachToRoot true, LayoutInflater returns the parent itself rather than the inflated
     * child, which is why the constructor looks its children up on the returned view.
     */
    public static View inflate(ViewGroup parent, @LayoutRes int layoutId, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, attachToRoot);
    }

    private boolean loading;
    private final TextView titleView;
    private final ProgressBar progressBar;

    public static void setVisible(View v) {
        v.setVisibility(VISIBLE);
    }

    public static void setInvisible(View v) {
        v.setVisibility(INVISIBLE);
    }

    /**
     * Passes the enabled state on to the title so its color state can follow it; the spinner is
     * not touched.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    public LoadingButtonView(Context context) {
        this(context, null);
    }

    public LoadingButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButtonView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        View view = inflate(this, R.layout.loading_button_view, true);

        titleView = view.findViewById(R.id.title_view);
        progressBar = view.findViewById(R.id.progress_bar);

        // Without attributes, as for an instance built in code, the title stays empty and the
        // color white.
        CharSequence title = "";
        int themeColor = Color.WHITE;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoadingButtonView);
            title = ta.getText(R.styleable.LoadingButtonView_title);
            themeColor = ta.getColor(R.styleable.LoadingButtonView_theme_color, Color.WHITE);
            ta.recycle();
        }

        titleView.setText(title);
        titleView.setTextColor(themeColor);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(themeColor));

        setLoading(false);
    }

    public final boolean getLoading() {
        return loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;

        if (loading) {
            setVisible(progressBar);
            // INVISIBLE rather than GONE keeps the hidden child's space, so the button does not
            // change size when it toggles.
            setInvisible(titleView);
            setClickable(false);
        } else {
            setInvisible(progressBar);
            setVisible(titleView);
            setClickable(true);
        }
    }
}
