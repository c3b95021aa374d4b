/*
 * Holds the spinner row of a ColorVariantsAdapter, keeping a reference to the adapter that made
 * it.
 */
package ru.quavorio.sovalite.fragments.themes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class SpinnerHolder extends RecyclerView.ViewHolder {
    final ColorVariantsAdapter owner;
    SpinnerHolder(ColorVariantsAdapter owner, View v) {
        super(v);
        this.owner = owner;
    }
}
