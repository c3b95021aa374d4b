/*
 * Builds the sheet in code each time present is called: a vertical column holding a RecyclerView
 * card of rows, with a cancel card below it. The column sits at the bottom of a full-width
 * transparent window and slides up from below. Items, listener and header factory are set through
 * chained setters before present, and the adapter reads them when binding rows. Row and cancel
 * highlights share one spring system and take their colour from getOverlayColor.
 */
package ru.quavorio.cupertinolib.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of actions at the bottom of the screen: an optional header, the items, and a separate
 * cancel button. A tap on an item calls the click listener; the sheet closes when the listener
 * returns true (or there is none).
 */
public class ActionSheetDialog extends Dialog {
    /**
     * Destructive items use this fixed opaque red instead of the theme accent.
     */
    private static final int DESTRUCTIVE_COLOR = 0xFFFF3B30;
    /**
     * Given to every PressHighlightDrawable this dialog makes.
     */
    private final SpringSystem springSystem = SpringSystem.create();
    /**
     * Defaults to empty, so present with no items shows only the header, if any, and cancel.
     */
    private List<ActionSheetItem> items = new ArrayList<>();
    private ItemClickListener clickListener;
    private HeaderFactory headerFactory;

    public ActionSheetDialog(Context context) {
        super(context);
        // Window features have to be requested before content is set, which present does later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public ActionSheetDialog setItems(List<ActionSheetItem> items) {
        this.items = items;
        return this;
    }

    public ActionSheetDialog setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ActionSheetDialog setHeaderFactory(HeaderFactory headerFactory) {
        this.headerFactory = headerFactory;
        return this;
    }

    /**
     * The colour of a pressed row.
     */
    public int getOverlayColor() {
        // Alpha 30 of 255, about 12 percent, over the theme's primary text colour.
        return withAlpha(resolveColor(getContext(), android.R.attr.textColorPrimary), 30);
    }

    public SpringSystem getSpringSystem() {
        return springSystem;
    }

    public static int withAlpha(int color, int alpha) {
        // Replaces the top byte; example: withAlpha(0xFF112233, 30) gives 0x1E112233. Only an
        // alpha from 0 to 255 fits that byte.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Falls back to gray when the theme does not define the attribute.
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        return color;
    }

    private int dp(float dp) {
        // Truncates toward zero: 14dp at density 2.625 is 36.75 px, returned as 36.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    private GradientDrawable cardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(resolveColor(getContext(), android.R.attr.colorBackground));
        background.setCornerRadius(dp(14));
        return background;
    }

    private TextView createRow(CharSequence text, int color) {
        TextView row = new TextView(getContext());
        row.setGravity(Gravity.CENTER);
        row.setMinHeight(dp(56));
        row.setPadding(dp(16), 0, dp(16), 0);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setTextColor(color);
        row.setText(text);
        // Each row gets its own drawable, all sharing the dialog's spring system.
        row.setBackground(new PressHighlightDrawable(getOverlayColor(), springSystem));
        return row;
    }

    public void present() {
        int accent = resolveColor(getContext(), android.R.attr.colorAccent);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(8), dp(8), dp(8));

        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setBackground(cardBackground());
        // Clips rows to the rounded background so press highlights do not paint past its corners.
        list.setClipToOutline(true);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // View type 1 is the header, and it only ever sits at position 0.
                return headerFactory != null && position == 0 ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 1) return headerFactory.createViewHolder(parent);
                // Text is left empty here and set in onBindViewHolder, which also overwrites the
                // colour.
                TextView row = createRow(null, accent);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (getItemViewType(position) == 1) {
                    headerFactory.bindViewHolder(holder);
                    return;
                }
                // With a header, positions shift by one: position 1 binds items[0].
                ActionSheetItem item = items.get(headerFactory != null ? position - 1 : position);
                TextView row = (TextView) holder.itemView;
                // A literal title wins; otherwise titleRes is looked up as a string resource.
                row.setText(item.title != null ? item.title : getContext().getString(item.titleRes));
                row.setTextColor(item.destructive ? DESTRUCTIVE_COLOR : accent);
                // Set on every bind, because recycled holders would otherwise keep the listener of
                // an earlier item.
                row.setOnClickListener(v -> onItemClick(item));
            }

            @Override
            public int getItemCount() {
                return items.size() + (headerFactory != null ? 1 : 0);
            }
        });
        // Weight 1 gives the list any height the column has to spare, leaving the cancel card at
        // its natural height.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView cancel = createRow(getContext().getString(android.R.string.cancel), accent);
        cancel.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = dp(8);
        GradientDrawable cancelBackground = cardBackground();
        cancel.setBackground(cancelBackground);
        // The background already holds the card, so the press highlight goes in the foreground.
        cancel.setForeground(new PressHighlightDrawable(getOverlayColor(), springSystem));
        // Cancel closes the dialog without calling the item listener.
        cancel.setOnClickListener(v -> dismiss());
        root.addView(cancel, cancelParams);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the padded cards visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        // The slide-in starts after show, from 400dp below its place, over 250 ms.
        show();
        root.setTranslationY(dp(400));
        root.animate().translationY(0).setDuration(250).start();
    }

    private void onItemClick(ActionSheetItem item) {
        // With no listener any tap closes the sheet; a listener returning false keeps it open.
        if (clickListener == null || clickListener.onClick(item)) dismiss();
    }

    public static class ActionSheetItem {
        /**
         * The listener gets the whole item, and this number tells choices apart.
         */
        public int value;
        int titleRes;
        CharSequence title;
        boolean destructive;

        public ActionSheetItem(int value, int titleRes) {
            this(value, titleRes, false);
        }

        public ActionSheetItem(int value, int titleRes, boolean destructive) {
            this.value = value;
            this.titleRes = titleRes;
            this.destructive = destructive;
        }

        public ActionSheetItem(int value, CharSequence title) {
            this.value = value;
            this.title = title;
        }
    }

    public interface ItemClickListener {
        boolean onClick(ActionSheetItem item);
    }

    /**
     * Only one header is supported, at position 0, and bindViewHolder gets no position.
     */
    public interface HeaderFactory {
        RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        void bindViewHolder(RecyclerView.ViewHolder holder);
    }
}
