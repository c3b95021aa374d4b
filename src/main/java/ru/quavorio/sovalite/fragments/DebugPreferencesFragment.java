/*
 * Debug settings screen with one entry that ends the app process and one that opens the log
 * viewer.
 */
package ru.quavorio.sovalite.fragments;

import android.os.Bundle;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;

public class DebugPreferencesFragment extends PreferenceToolbarFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.debug_prefs);

        // System.exit(0) stops the whole process immediately, so the return value after it is
        // never reached.
        findPreference("forceClose").setOnPreferenceClickListener(preference -> {
            System.exit(0);
            return false;
        });

        // Returning false reports the click as not handled after navigation has already been
        // started.
        findPreference("logs").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity) getActivity()).navigate(new LoggerFragment());
            return false;
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.debug_preferences;
    }
}
