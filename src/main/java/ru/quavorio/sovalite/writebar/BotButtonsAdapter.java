/*
 * Renders a bot keyboard as a RecyclerView list with one item per keyboard row. Each row is a
 * horizontal LinearLayout that gets one button per entry, equally weighted. setKeyboard replaces
 * the keyboard and refreshes the whole list; a null keyboard yields no rows. Each button click
 * goes to the wrapper's listener with the tapped button.
 */
package ru.quavorio.sovalite.writebar;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.DrawableUtils;

public class BotButtonsAdapter extends RecyclerView.Adapter<BotButtonsAdapter.ButtonRowHolder> {
    private Message.BotKeyboard keyboard;
    private WritebarWrapper mWrapper;
    /**
     * Maps the flat index of each row's first button to that row's length; rows of 3 and 2 buttons
     * give {0:3, 3:2}.
     */
    private SparseIntArray spans = new SparseIntArray();

    BotButtonsAdapter(WritebarWrapper wrapper) {
        mWrapper = wrapper;
    }

    void setKeyboard(Message.BotKeyboard keyboard) {
        this.keyboard = keyboard;
        spans.clear();
        if (keyboard != null) {
            Logger.d("bot-keyboard", "Now consuming " + keyboard.buttons.length + " rows");
            int start = 0;
            for (int row = 0; row < keyboard.buttons.length; row++) {
                spans.put(start, keyboard.buttons[row].length);
                start += keyboard.buttons[row].length;
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ButtonRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ButtonRowHolder holder = new ButtonRowHolder(parent.getContext());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonRowHolder holder, int position) {
        // Holders are recycled, so buttons from the previously bound row are removed before this
        // row is built.
        holder.layout.removeAllViews();
        Message.BotKeyboard.BotButton[] buttons = keyboard.buttons[position];
        // The weight sum equals the button count, so with equal weights from the layout each
        // button takes an equal share of the width.
        holder.layout.setWeightSum(buttons.length);

        for (int i = 0; i < buttons.length; i++) {
            Message.BotKeyboard.BotButton button = buttons[i];
            TextView view = (TextView) LayoutInflater.from(holder.layout.getContext()).inflate(R.layout.bot_button, holder.layout, false);
            view.setText(button.label);
            int bgColorAttr;
            switch (button.color) {
                case PRIMARY:
                    bgColorAttr = R.attr.botButtonPrimary;
                    break;
                case NEGATIVE:
                    bgColorAttr = R.attr.botButtonNegative;
                    break;
                case POSITIVE:
                    bgColorAttr = R.attr.botButtonPositive;
                    break;
                default:
                    bgColorAttr = R.attr.botButtonDefault;
                    break;
            }
            view.setBackground(DrawableUtils.createRippleRoundedBg(bgColorAttr, R.dimen.bot_button_round));
            view.setOnClickListener((v) -> mWrapper.listener.onBotButtonClicked(button));
            // Only DEFAULT buttons use the dark text colour; primary, negative and positive
            // buttons use the light one.
            view.setTextColor(SVApp.getThemeColor(button.color == Message.BotKeyboard.BotButton.Color.DEFAULT ?
                    R.attr.botDarkTextColor : R.attr.botLightTextColor));

            // Only buttons after the first get an 8dp start margin, so there are gaps between
            // buttons but not before the first.
            if (i != 0) {
                ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).setMarginStart(SVApp.dp(8));
            }

            holder.layout.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows when no keyboard is set, which also keeps onBindViewHolder from reading a null
        // keyboard.
        return keyboard == null ? 0 : keyboard.buttons.length;
    }

    class ButtonRowHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;

        ButtonRowHolder(Context context) {
            super(new LinearLayout(context));
            layout = (LinearLayout) itemView;
            layout.setOrientation(LinearLayout.HORIZONTAL);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            // Gives 4dp above and below each row, so adjacent rows are 8dp apart.
            params.topMargin = params.bottomMargin = SVApp.dp(4);
            layout.setLayoutParams(params);
        }
    }
}
