/*
 * Maps a touch point to a character offset through the TextView's layout and fires the
 * ClickableSpan found there. It claims a DOWN on a span and clicks on the following UP. One lazily
 * created object serves every TextView, since it keeps no per-widget state.
 */
package ru.quavorio.sovalite.view.span;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes ClickableSpans react to taps without making the text selectable or scrollable. Touches
 * outside a span are not consumed, so they reach the row the text sits in.
 */
public class ClickableMovementMethod extends BaseMovementMethod {
    private static ClickableMovementMethod instance;

    /**
     * Creates the shared object on the first call and returns that same object afterwards.
     */
    public static ClickableMovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        // MOVE, CANCEL and other actions return false, so they are never consumed here.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        // Converts view coordinates to layout coordinates: total padding is subtracted and scroll
        // added. For example, x=50 with 16 px left padding and no scroll gives 34.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch beside the text on a line passes through; otherwise getOffsetForHorizontal would
        // snap it to the nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (spans.length == 0) {
            return false;
        }
        // DOWN is consumed so the gesture's UP arrives here; only UP clicks, and only the first
        // span at that offset.
        if (action == MotionEvent.ACTION_UP) {
            spans[0].onClick(widget);
        }
        return true;
    }

    /**
     * Empty, so setting this method leaves the text's selection as it is.
     */
    @Override
    public void initialize(TextView widget, Spannable text) {
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }
}
