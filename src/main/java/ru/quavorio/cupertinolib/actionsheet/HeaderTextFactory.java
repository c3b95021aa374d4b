/*
 * Supplies ActionSheetDialog's header row. createViewHolder builds a centred 13sp text view,
 * padded 14dp on every side and tinted with the theme's secondary text colour, and bindViewHolder
 * writes the fixed text into it.
 */
package ru.quavorio.cupertinolib.actionsheet;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A header that is one line of secondary text above the items.
 */
public class HeaderTextFactory implements ActionSheetDialog.HeaderFactory {
    private final CharSequence text;

    private HeaderTextFactory(CharSequence text) {
        this.text = text;
    }

    /**
     * Returns the interface type, so callers only see the header contract.
     */
    public static ActionSheetDialog.HeaderFactory ofText(CharSequence text) {
        return new HeaderTextFactory(text);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, parent.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(ActionSheetDialog.resolveColor(parent.getContext(), android.R.attr.textColorSecondary));
        // RecyclerView layout params at full width, so the header spans the card.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Sets the same text on every bind, as the dialog passes no position.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView).setText(text);
    }
}
