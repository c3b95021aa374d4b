/*
 * Lets the user choose the automatic night mode, disabled or scheduled, and set the scheduled
 * start and end times. Two radio preferences act as a group: a click unchecks the other one and
 * saves the clicked index as the mode in Prefs, and choosing scheduled triggers ThemeEngine at
 * once. The time preferences open a picker whose result is stored in Prefs. It then triggers
 * ThemeEngine again and refreshes the screen through updateNightPrefs. That method shows the
 * schedule category only in scheduled mode and writes both times as HH:MM summaries.
 */
package ru.quavorio.sovalite.themes;

import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;
import ru.quavorio.sovalite.preferences.SimpleRadioPreference;

public class ThemeSettingsFragment extends PreferenceToolbarFragment {
    private PreferenceCategory scheduledNightMode;
    private Preference from, to;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.theme_prefs);
        ThemeSettingsFragment f = this;
        // Index in this array is the auto night mode: 0 = disabled, 1 = scheduled
        Preference[] modePrefs = new Preference[] {findPreference("disabled"), findPreference("scheduled") };
        // The stored mode is used directly as an index into modePrefs after this loop, so it must
        // be 0 or 1.
        for (int i = 0; i < modePrefs.length; i++) {
            final int mode = i;
            modePrefs[i].setOnPreferenceClickListener(p -> {
                for (int j = 0; j < modePrefs.length; j++) {
                    if (j != mode) ((SimpleRadioPreference)modePrefs[j]).setChecked(false);
                }
                // Only mode 1 triggers ThemeEngine here; the disabled mode just saves and
                // refreshes.
                Prefs.setCurrentAutoNightMode(mode);
                if (mode == 1)
                    ThemeEngine.triggerScheduledANM(f.getActivity());
                f.updateNightPrefs();
                return true;
            });
        }
        ((SimpleRadioPreference)modePrefs[Prefs.getCurrentAutoNightMode()]).setChecked(true);
        scheduledNightMode = findPreference("autoNightScheduled");
        from = findPreference("from");
        from.setOnPreferenceClickListener(preference -> {
            f.showPicker(false);
            return false;
        });
        to = findPreference("to");
        to.setOnPreferenceClickListener(preference -> {
            f.showPicker(true);
            return false;
        });
        updateNightPrefs();
    }

    private void showPicker(boolean to) {
        ThemeSettingsFragment f = this;
        // Seconds are disabled below, so only hour and minute go into the stored Timepoint.
        TimePickerDialog tpd = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
            Timepoint p = new Timepoint(hourOfDay, minute);
            if (to) Prefs.setANMTo(p);
            else Prefs.setANMFrom(p);
            ThemeEngine.triggerScheduledANM(f.getActivity());
            f.updateNightPrefs();
        }, DateFormat.is24HourFormat(getActivity()));
        tpd.setAccentColor(SVApp.getThemeColor(R.attr.contrastColor));
        tpd.enableSeconds(false);
        // The picker opens on the stored bound it edits, the end time when to is true.
        tpd.setInitialSelection(to ? Prefs.getANMTo() : Prefs.getANMFrom());
        tpd.show(getFragmentManager(), tpd.getTag());
    }

    private void updateNightPrefs() {
        int amode = Prefs.getCurrentAutoNightMode();
        scheduledNightMode.setVisible(amode == 1);
        Timepoint from = Prefs.getANMFrom();
        Timepoint to = Prefs.getANMTo();
        // Both summaries are read back from Prefs, e.g. hour 9 and minute 5 show as 09:05.
        this.from.setSummary(getFullInt(from.getHour()) + ":" + getFullInt(from.getMinute()));
        this.to.setSummary(getFullInt(to.getHour()) + ":" + getFullInt(to.getMinute()));
    }

    private String getFullInt(int itg) {
        String s = String.valueOf(itg);
        // Only single-digit values are padded: 7 becomes 07, 12 stays 12.
        if (s.length() == 1) s = "0" + s;
        return s;
    }

    @Override
    public int getTitleResId() {
        return R.string.theme_prefs;
    }
}
