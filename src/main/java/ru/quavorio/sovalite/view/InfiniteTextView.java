/*
 * TextView runs a marquee only for a selected or focused view, so this one reports both as always
 * true and ignores focus changes, keeping its single-line text scrolling indefinitely.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class InfiniteTextView extends AppCompatTextView {
    public InfiniteTextView(Context context) {
        super(context);

        setSelected(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontallyScrolling(true);
        setSingleLine();
        // A limit of -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
    }

    public InfiniteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSelected(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontallyScrolling(true);
        setSingleLine();
        setMarqueeRepeatLimit(-1);
    }

    public InfiniteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSelected(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontallyScrolling(true);
        setSingleLine();
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Re-selecting after each text change keeps the view in the selected state the marquee
        // needs.
        setSelected(true);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Do nothing
    }
}
