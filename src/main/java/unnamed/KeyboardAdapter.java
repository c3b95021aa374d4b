/*
 * Renders a bot keyboard in a RecyclerView, one item per row of buttons. setKeyboard swaps in the
 * keyboard and refreshes the list. bindRow rebuilds a row's LinearLayout from that row's buttons,
 * colouring each one by its button color and forwarding clicks through onAttachmentPicked on the
 * panel's listener. A null keyboard shows no rows.
 */
package unnamed;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.RowHolder> {
    private Message2.Keyboard keyboard;
    private ChatInputPanel panel;
    private SparseIntArray rowOffsets = new SparseIntArray();

    KeyboardAdapter(ChatInputPanel panel) {
        this.panel = panel;
    }

    void setKeyboard(Message2.Keyboard keyboard) {
        this.keyboard = keyboard;
        // The offsets are rebuilt from scratch for every new keyboard.
        rowOffsets.clear();
        if (keyboard != null) {
            Logger.log("bot-keyboard", "Now consuming " + keyboard.buttons.length + " rows");
            int i = 0;
            for (int row = 0; row < keyboard.buttons.length; row++) {
                // Maps each row's starting index in a flat count of buttons to that row's length.
                // Rows of 2, 3 and 1 buttons give {0:2, 2:3, 5:1}.
                rowOffsets.put(i, keyboard.buttons[row].length);
                i += keyboard.buttons[row].length;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public RowHolder createRowHolder(ViewGroup parent, int viewType) {
        return new RowHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        bindRow(holder, position);
    }

    public void bindRow(RowHolder holder, int position) {
        // Holders are recycled between rows of different lengths, so old buttons are removed
        // before the row is rebuilt.
        holder.row.removeAllViews();
        Message2.Keyboard.KeyboardButton[] buttons = keyboard.buttons[position];
        // The weight sum equals the row's button count, for example 3 for a row of three buttons.
        holder.row.setWeightSum(buttons.length);
        for (int i = 0; i < buttons.length; i++) {
            Message2.Keyboard.KeyboardButton button = buttons[i];
            TextView buttonView = (TextView) LayoutInflater.from(holder.row.getContext())
                    .inflate(R.layout.keyboard_button, holder.row, false);
            buttonView.setText(button.label);

            int background;
            // PRIMARY, NEGATIVE and POSITIVE each get their own theme colour; any other value
            // falls back to the plain button background.
            switch (button.color) {
                case PRIMARY:
                    background = R.attr.colorBtnSend;
                    break;
                case NEGATIVE:
                    background = R.attr.colorBtnDeny;
                    break;
                case POSITIVE:
                    background = R.attr.colorBtnApprove;
                    break;
                default:
                    background = R.attr.colorBtnBackground;
                    break;
            }

            buttonView.setBackground(DrawableUtils.rippleRounded(background, R.dimen.button_corner_radius));
            buttonView.setOnClickListener(v -> onButtonClick(button, v));
            // Only DEFAULT buttons use the plain text colour; every coloured button uses the
            // send-button text colour.
            buttonView.setTextColor(SVApp.resolveColor(button.color == Message2.Keyboard.KeyboardButton.ButtonColor.DEFAULT ? R.attr.colorBtnText : R.attr.colorBtnSendText));
            // Every button after the first gets an 8dp start margin, which leaves gaps between
            // buttons but none at the row's start. The cast works because inflating with the row
            // as parent yields LinearLayout margin params.
            if (i != 0) {
                ((ViewGroup.MarginLayoutParams) buttonView.getLayoutParams()).setMarginStart(SVApp.dpToPx(8.0F));
            }
            holder.row.addView(buttonView);
        }
    }

    private void onButtonClick(Message2.Keyboard.KeyboardButton button, View v) {
        panel.listener.onAttachmentPicked(button);
    }

    @Override
    public int getItemCount() {
        // Without a keyboard the list is empty, so bindRow never reads a null keyboard.
        return keyboard != null ? keyboard.buttons.length : 0;
    }

    class RowHolder extends RecyclerView.ViewHolder {
        LinearLayout row = (LinearLayout) itemView;

        RowHolder(Context ctx) {
            super(new LinearLayout(ctx));
            row.setOrientation(LinearLayout.HORIZONTAL);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each row gets 4dp of margin above and below, so neighbouring rows sit 8dp apart.
            lp.bottomMargin = lp.topMargin = SVApp.dpToPx(4.0F);
            row.setLayoutParams(lp);
        }
    }
}
