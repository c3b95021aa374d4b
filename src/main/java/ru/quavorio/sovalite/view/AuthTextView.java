/*
 * Text view that reads the resource id behind android:textColor from its XML attributes and
 * re-applies it as a color state list fetched through ColorUtils; setTextColorStateList does the
 * same for an id given at run time.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.ColorUtils;
import ru.quavorio.sovalite.R;

public class AuthTextView extends AppCompatTextView {
    private int textColorResId;

    public AuthTextView(Context context) {
        this(context, null);
    }

    public AuthTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AuthTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor });
        try {
            // Index 0 is the only attribute requested; a literal color or a missing attribute
            // gives id 0, which applyTextColor skips, keeping the color the superclass already
            // set.
            if (attrs != null) textColorResId = a.getResourceId(0, 0);
        } catch (Throwable e) {
            a.recycle();
            throw e;
        }
        applyTextColor();
        a.recycle();
    }

    public final void setTextColorStateList(int colorStateListResId) {
        setTextColor(ColorUtils.getColorStateList(getContext(), colorStateListResId));
    }

    private void applyTextColor() {
        if (textColorResId != 0) {
            setTextColor(ColorUtils.getColorStateList(getContext(), textColorResId));
        }
    }
}
