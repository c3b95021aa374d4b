/*
 * Shows a list whose first row is a fixed "add script" header and whose other rows each show one
 * SovaScript, so adapter position p always maps to mData index p - 1. Clicks and long clicks on
 * the header, and taps on a row's action button, are reported through InteractionsListener, while
 * a tap on a row starts its script directly. Each bind reads the script's state to choose which
 * controls are enabled, which icon the button shows and whether the background is dimmed. Row ids
 * come from script ids, with a fixed id for the header.
 */
package ru.quavorio.sovalite.sovascript;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.quavorio.sovalite.R;
import unnamed.DrawableUtils;

public class SovaScriptsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference; null until setData is called, and in that case only the header row is
     * shown.
     */
    private List<SovaScript> mData;
    /**
     * Optional; every call site checks for null, so without a listener those taps do nothing.
     */
    private InteractionsListener mListener;
    /**
     * Handed back to onScriptOptionsClick together with the tapped holder.
     */
    private RecyclerView rv;

    public SovaScriptsAdapter(RecyclerView rv) {
        // Set in the constructor because RecyclerView rejects this change once the adapter has
        // observers; stable ids let rows be matched by getItemId across notifyDataSetChanged.
        setHasStableIds(true);
        this.rv = rv;
    }

    public void setData(List<SovaScript> data) {
        mData = data;
        // Rebinds every row, so state changes made to scripts in the same list also show up after
        // calling this.
        notifyDataSetChanged();
    }

    public void setOnAddScriptRequestListener(InteractionsListener listener) {
        mListener = listener;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.item_sovascript_container).setOnClickListener(v -> {
                if (mListener != null)
                    mListener.onAddScriptClick();
            });
            itemView.findViewById(R.id.item_sovascript_container).setOnLongClickListener(v -> {
                if (mListener != null)
                    mListener.onAddScriptLongClick();
                // Returning true consumes the long click so it is not followed by a normal click.
                return true;
            });
        }

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        ImageButton button;
        RelativeLayout container;
        ImageView background;

        ViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.item_sovascript_description);
            button = itemView.findViewById(R.id.item_sovascript_action_button);
            container = itemView.findViewById(R.id.item_sovascript_container);
            background = itemView.findViewById(R.id.item_sovascript_background);
            container.setOnClickListener(v -> {
                // NO_POSITION means the row is being removed or rebound, so the tap is ignored;
                // otherwise one is subtracted to skip the header, e.g. position 3 starts
                // mData.get(2).
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                mData.get(pos - 1).start();
            });
            button.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                SovaScript script = mData.get(pos - 1);
                // A running script is stopped first; whether options then open depends on what
                // canStart returns after the stop.
                if (script.getState() == SovaScript.State.RUNNING)
                    script.stop();
                if (script.canStart()) {
                    if (mListener != null)
                        mListener.onScriptOptionsClick(rv, this, script);
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 comes only from position 0 in getItemViewType, so it always gets the header
        // layout.
        if (viewType == 0)
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_add_script, parent, false));
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sovascript, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header has nothing to bind; its listeners are set once in its holder.
        if (position == 0)
            return;
        ViewHolder viewHolder = (ViewHolder) holder;
        SovaScript ss = mData.get(position - 1);
        viewHolder.description.setText(ss.nameWithStatus());
        // The gradient is picked from the script id, narrowed to int, so a script keeps the same
        // background wherever it moves in the list.
        viewHolder.background.setImageDrawable(DrawableUtils.gradientForIndex((int) ss.id()));
        switch (ss.getState()) {
            // Only this state leaves the row tappable, since a tap calls start.
            case NOT_STARTED:
                viewHolder.container.setEnabled(true);
                viewHolder.button.setEnabled(true);
                viewHolder.button.setImageResource(R.drawable.ic_settings_black_24dp);
                viewHolder.background.setColorFilter(null);
                break;
            // The button stays enabled and shows a stop icon, so it stops the script; the LTGRAY
            // multiply tint dims the background.
            case RUNNING:
                viewHolder.container.setEnabled(false);
                viewHolder.button.setEnabled(true);
                viewHolder.button.setImageResource(R.drawable.ic_stop_black_24dp);
                viewHolder.background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                break;
            // Both controls are disabled while the script finishes, but the stop icon and dimming
            // stay.
            case FINISHING:
                viewHolder.container.setEnabled(false);
                viewHolder.button.setEnabled(false);
                viewHolder.button.setImageResource(R.drawable.ic_stop_black_24dp);
                viewHolder.background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                break;
            // Finished states clear the tint and show an outcome icon with both controls disabled.
            case FINISHED_SUCCESSFULLY:
                viewHolder.container.setEnabled(false);
                viewHolder.button.setEnabled(false);
                viewHolder.button.setImageResource(R.drawable.ic_check_black_24dp);
                viewHolder.background.setColorFilter(null);
                break;
            case FINISHED_WITH_ERROR:
                viewHolder.container.setEnabled(false);
                viewHolder.button.setEnabled(false);
                viewHolder.button.setImageResource(R.drawable.ic_error_black_24dp);
                viewHolder.background.setColorFilter(null);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, e.g. three scripts give four rows.
        return mData != null ? mData.size() + 1 : 1;
    }

    @Override
    public long getItemId(int position) {
        // The header gets a fixed id; other rows use their script's id, so script ids must be
        // unique for stable ids to match rows.
        return position == 0 ? -322L : mData.get(position - 1).id();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder, which treats 0 as the header.
        return position == 0 ? 0 : 1;
    }

    /**
     * Called from click handlers, which run on the main thread.
     */
    public interface InteractionsListener {
        void onAddScriptClick();

        void onAddScriptLongClick();

        void onScriptOptionsClick(RecyclerView rv, RecyclerView.ViewHolder holder, SovaScript ss);
    }
}
