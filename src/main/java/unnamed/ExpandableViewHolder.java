/*
 * Row holder whose state can be copied between two holders and marked active while a copy stands
 * in for it.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ExpandableViewHolder extends RecyclerView.ViewHolder {
    public ExpandableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void syncWith(ExpandableViewHolder source);

    public abstract void setActive(boolean active);
}
