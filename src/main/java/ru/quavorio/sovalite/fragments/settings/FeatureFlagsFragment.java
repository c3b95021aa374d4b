/*
 * Builds a settings screen from the flags_prefs XML and adds one switch for each experiment whose
 * enabled field is false, placed under the preference keyed "category". Each switch uses the
 * experiment's id as its key, so its toggled state is stored under that id.
 */
package ru.quavorio.sovalite.fragments.settings;

import android.os.Bundle;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.experiments.Experiments;
import ru.quavorio.sovalite.preferences.StyleablePreferenceCategory;
import ru.quavorio.sovalite.preferences.ThemedSwitchPreference;
import unnamed.ToolbarFragment;

public class FeatureFlagsFragment extends ToolbarFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.flags_prefs);

        for (Experiments.Experiment experiment : Experiments.experiments.values()) {
            // Experiments already marked enabled get no switch, so only the disabled ones can be
            // toggled here.
            if (!experiment.enabled) generatePrefSwitch(experiment);
        }
    }

    private void generatePrefSwitch(final Experiments.Experiment experiment){
        ThemedSwitchPreference p = new ThemedSwitchPreference(getPreferenceManager().getContext());
        p.setTitle(experiment.name);
        p.setKey(experiment.id);
        StyleablePreferenceCategory cat = (StyleablePreferenceCategory) findPreference("category");
        cat.addPreference(p);
    }

    @Override
    public int getTitleResId() {
        return R.string.feature_flags;
    }

}
