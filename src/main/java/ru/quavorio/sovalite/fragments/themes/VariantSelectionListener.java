/*
 * Writes a spinner choice into the owning adapter's selections map. The stored position is the odd
 * adapter row, so position / 2 gives the group key, while the callback's position is the spinner
 * index into innerKeys. For example, row 3 with item 2 maps keyList[1] to innerKeys[2].
 */
package ru.quavorio.sovalite.fragments.themes;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

class VariantSelectionListener implements AdapterView.OnItemSelectedListener {
    final ColorVariantsAdapter owner;
    final List innerKeys;
    final int position;

    VariantSelectionListener(ColorVariantsAdapter owner, List innerKeys, int position) {
        this.owner = owner;
        this.innerKeys = innerKeys;
        this.position = position;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String key = (String) innerKeys.get(position);
        owner.selections.put(owner.keyList.get(this.position / 2), key);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
