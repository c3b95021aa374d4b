/*
 * Emoji-capable text view that adds nothing to EmojiTextView beyond exposing its two constructors
 * for code and inflation.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiTextView;

public class CollapsingTextView extends EmojiTextView{
    public CollapsingTextView(Context context) {
        super(context);
    }

    public CollapsingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
