/*
 * Adjusts how preference rows are laid out: a custom PreferenceGroupAdapter removes start padding
 * from every nested layout of category rows and hides a row's icon frame when the preference has
 * no icon. The list itself is a RecyclerView built in code, given the fragment's layout manager
 * and the preference accessibility delegate, with its layout animation cleared when the adapter is
 * created.
 */
package ru.quavorio.sovalite.fragments.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceRecyclerViewAccessibilityDelegate;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;

/**
 * PreferenceFragmentCompat with zero start padding for categories and hidden empty icon frames
 */
public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {


    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Clears the list's layout animation before the adapter is attached.
        getListView().setLayoutAnimation(null);
        return new PreferenceGroupAdapter(preferenceScreen) {
            @SuppressLint("RestrictedApi")
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);

                // Categories get zero start padding on all their children
                if (preference instanceof PreferenceCategory) {
                    setZeroPaddingToLayoutChildren(holder.itemView);
                } else {
                    // Rows without an icon get their icon frame set to GONE, so the title starts
                    // at the row's start edge; the view is looked up by id and skipped if absent.
                    View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
                    if (iconFrame != null) iconFrame.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                }
            }
        };
    }

    @SuppressLint("RestrictedApi")
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Built in code rather than inflated, so it carries no styling from a layout file.
        final RecyclerView recyclerView = new RecyclerView(parent.getContext());
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAccessibilityDelegateCompat(
                new PreferenceRecyclerViewAccessibilityDelegate(recyclerView));

        return recyclerView;
    }

    /**
     * Walks the view tree depth first, setting start padding to 0 and keeping top, end and bottom,
     * on every ViewGroup that has at least one child; leaf views and empty ViewGroups keep their
     * padding.
     */
    private void setZeroPaddingToLayoutChildren(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) view;
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; i++) {
            setZeroPaddingToLayoutChildren(vg.getChildAt(i));
            vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
        }
    }
}
