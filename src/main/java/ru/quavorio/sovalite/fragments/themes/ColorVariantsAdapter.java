/*
 * Fills the variant options dialog with two rows for each color-variant group of a theme. The
 * first row is a label showing the group key and the second is a spinner listing that group's
 * variant names. Both rows of a pair map to keyList at position / 2. Each spinner reports its
 * choice into the shared selections map, which the dialog's OK handler in ThemesFragmentAdapter
 * later saves.
 */
package ru.quavorio.sovalite.fragments.themes;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.themes.SLTheme;

class ColorVariantsAdapter extends RecyclerView.Adapter {
    final ThemesFragmentAdapter owner;
    final List keyList;
    final SLTheme theme;
    final HashMap selections;

    ColorVariantsAdapter(ThemesFragmentAdapter themesFragmentAdapter, List keyList, SLTheme theme, HashMap selections) {
        this.owner = themesFragmentAdapter;
        this.keyList = keyList;
        this.theme = theme;
        this.selections = selections;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is the even, label row and 1 is the odd, spinner row, matching
        // getItemViewType.
        if (viewType == 0) {
            TextView tv = new TextView(parent.getContext());
            tv.setTextColor(SVApp.getThemeColor(R.attr.mainTextColor));
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TitleHolder(this, tv);
        } else {
            Spinner spinner = new Spinner(parent.getContext());
            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SpinnerHolder(this, spinner);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Even rows label group keyList[position / 2] and odd rows hold that group's spinner; for
        // example position 3 is the spinner for keyList[1].
        if (position % 2 == 0) {
            String colorKey = (String) keyList.get(position / 2);
            ((TextView) holder.itemView).setText(colorKey);
        } else {
            Spinner spinner = (Spinner) holder.itemView;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), R.layout.theme_spinner_item);
            adapter.addAll(theme.colorVariants.get(keyList.get(position / 2)).keySet());
            spinner.setAdapter(adapter);
            spinner.setPopupBackgroundDrawable(new ColorDrawable(SVApp.getThemeColor(R.attr.window_bg)));
            // A second list of the same keys the spinner adapter was filled with, in that order,
            // so spinner index i maps to innerKeys[i].
            List innerKeys = new ArrayList<>(theme.colorVariants.get(keyList.get(position/2)).keySet());
            spinner.setOnItemSelectedListener(new VariantSelectionListener(this, innerKeys, position));
            // Preselects the variant stored in Prefs for this group, found by its index in
            // innerKeys.
            spinner.setSelection(innerKeys.indexOf(Prefs.getThemeVariant(theme, (String) keyList.get(position/2))));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public int getItemCount() {
        // Two rows per group; keyList is built from the same colorVariants key set, so every
        // position / 2 is a valid key index.
        return theme.colorVariants.size() * 2;
    }
}
