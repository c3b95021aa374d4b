/*
 * Restyles rows of androidx preference screens on every bind. Category rows lose their start
 * padding, other rows show a divider only when they have an icon, icons are sized to 24dp, and
 * icons of plain Preference rows are tinted. The list itself is built in code rather than
 * inflated.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceRecyclerViewAccessibilityDelegate;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class BasePreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
    @SuppressLint("RestrictedApi")
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Clearing the layout animation keeps rows from animating in when the adapter is set.
        getListView().setLayoutAnimation(null);
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                if (preference instanceof PreferenceCategory) {
                    applyChildPadding(holder.itemView);
                } else {
                    View divider = holder.itemView.findViewById(R.id.divider);
                    if (divider != null) {
                        divider.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                    }
                }
                ImageView imageView = holder.itemView.findViewById(android.R.id.icon);
                if (imageView != null) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = params.height = SVApp.dpToPx(24.0F);
                }
                // The exact class match means subclasses of Preference are left untinted.
                if (preference.getClass().equals(Preference.class)) {
                    if (imageView != null) {
                        imageView.setColorFilter(ColorUtils2.getAttrColor(2130968749));
                    }
                }
            }
        };
    }

    @SuppressLint("RestrictedApi")
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Ignores the inflater and parent: the list is a bare RecyclerView with the fragment's
        // layout manager and the preference accessibility delegate.
        RecyclerView recyclerView = new RecyclerView(viewGroup.getContext());
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAccessibilityDelegateCompat(new PreferenceRecyclerViewAccessibilityDelegate(recyclerView));
        return recyclerView;
    }

    /**
     * Zeroes the start padding of every ViewGroup in the subtree that has at least one child,
     * keeping top, end and bottom padding. Leaf views and empty groups are untouched because the
     * reset runs inside the child loop.
     */
    protected void applyChildPadding(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup preferenceViewGroup = ((ViewGroup) view);
        for (int i = 0, n = preferenceViewGroup.getChildCount(); i < n; ++i) {
            applyChildPadding(preferenceViewGroup.getChildAt(i));
            preferenceViewGroup.setPaddingRelative(0, preferenceViewGroup.getPaddingTop(),
                    preferenceViewGroup.getPaddingEnd(), preferenceViewGroup.getPaddingBottom());
        }

    }
}
