/*
 * An emoji text view that keeps touches landing on its clickable links and hands every other touch
 * to a second view set through setPassView. onTouchEvent asks shouldPassTouch, which looks for a
 * ClickableSpan under the finger, and forwards the event when none is found.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vanniktech.emoji.EmojiTextView;

public class PassTextView extends EmojiTextView {
    public PassTextView(Context context) {
        super(context);
    }

    public PassTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View passView;

    /**
     * Must be set before touches arrive, because forwarded events go to this view without a null
     * check.
     */
    public void setPassView(View passView) {
        this.passView = passView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldPassTouch(event)) {
            return passView.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    private boolean shouldPassTouch(MotionEvent event) {
        int action = event.getAction();
        // Text that is not Spannable cannot hold link spans, so all of its touches are passed on.
        if (!(getText() instanceof Spannable)) return true;
        Spannable buffer = (Spannable) getText();
        // Only DOWN and UP are checked for a link; moves and cancels are forwarded without a
        // check.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates into layout coordinates, which the line and offset lookups
        // below expect: padding is removed and scroll is added.
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        // Forward when the character offset under the touch has no ClickableSpan.
        return link.length == 0;
    }
}
