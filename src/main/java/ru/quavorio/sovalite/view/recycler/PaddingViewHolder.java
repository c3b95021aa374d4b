/*
 * ViewHolder around a plain View on the app context, sized to full width and the given height in
 * pixels. It is coloured from the theme's padderColor attribute and given the id R.id.padder.
 */
package ru.quavorio.sovalite.view.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class PaddingViewHolder extends RecyclerView.ViewHolder {
    public PaddingViewHolder(int height) {
        super(new View(SVApp.instance));
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        itemView.setBackgroundColor(SVApp.resolveColor(R.attr.padderColor));
        itemView.setId(R.id.padder);
    }
}
