/*
 * Holds the label row of a ColorVariantsAdapter, keeping a reference to the adapter that made it.
 */
package ru.quavorio.sovalite.fragments.themes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class TitleHolder extends RecyclerView.ViewHolder {
    final ColorVariantsAdapter owner;

    TitleHolder(ColorVariantsAdapter owner, View v) {
        super(v);
        this.owner = owner;
    }
}
