/*
 * Settings screen for the automatic night theme: two radio preferences pick off (index 0) or
 * scheduled (index 1), and two time preferences set the start and end of the schedule. Each change
 * is written to AppSettings first, and refreshFromSettings then re-reads the stored values to
 * update visibility and summaries. Changing a time, or switching to scheduled mode, also recreates
 * the running activities through ThemeManager.
 */
package unnamed;

import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.preferences.SimpleRadioPreference;

public class AutoNightFragment extends ToolbarFragment {
    private Preference fromPreference;
    private Preference toPreference;
    private PreferenceCategory autoNightCategory;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.auto_night_prefs);
        // The array order matches the stored mode value, so AppSettings.getAutoNight() is used
        // directly as an index below and must be 0 or 1.
        Preference[] preferences = new Preference[]{findPreference("disabled"), findPreference("scheduled")};
        for (int i = 0; i < preferences.length; i++) {
            int finalI = i;
            preferences[i].setOnPreferenceClickListener(preference -> onModeSelected(preferences, finalI, preference));
        }
        ((SimpleRadioPreference) preferences[AppSettings.getAutoNight()]).setChecked(true);

        autoNightCategory = (PreferenceCategory) findPreference("autoNightScheduled");

        fromPreference = findPreference("from");
        fromPreference.setOnPreferenceClickListener(this::onFromClicked);

        toPreference = findPreference("to");
        toPreference.setOnPreferenceClickListener(this::onToClicked);

        refreshFromSettings();
    }

    /**
     * Works as a radio group: every other option is unchecked, and the chosen index is saved as
     * the mode. Only a switch to scheduled recreates the activities before the screen is
     * refreshed.
     */
    private boolean onModeSelected(Preference[] preferences, int selected, Preference preference) {
        for (int i = 0; i < preferences.length; i++) {
            if (i != selected) ((SimpleRadioPreference) preferences[i]).setChecked(false);
        }
        AppSettings.setAutoNight(selected);
        if (selected == 1) ThemeManager.activitiesRecreate(getActivity());
        refreshFromSettings();
        return true;
    }

    private boolean onFromClicked(Preference preference) {
        showTimePicker(false);
        return false;
    }

    private boolean onToClicked(Preference preference) {
        showTimePicker(true);
        return false;
    }

    /**
     * The to flag picks which stored time seeds the dialog. Through the captured lambda, it also
     * picks which setting onTimeSet writes.
     */
    private void showTimePicker(final boolean to) {
        TimePickerDialog dialog = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> onTimeSet(to, view, hourOfDay, minute, second), DateFormat.is24HourFormat(getActivity()));
        dialog.setAccentColor(SVApp.resolveColor(R.attr.colorAccent));
        dialog.setThemeDark(false);
        Timepoint timepoint;
        if (to) timepoint = AppSettings.getAutoNightTo();
        else timepoint = AppSettings.getAutoNightFrom();
        dialog.setInitialSelection(timepoint);
        dialog.show(getFragmentManager(), dialog.getTag());
    }

    private void onTimeSet(final boolean to, TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        // Seconds from the picker are dropped; only hour and minute are stored.
        Timepoint timepoint = new Timepoint(hourOfDay, minute);
        if (to) AppSettings.setAutoNightTo(timepoint);
        else AppSettings.setAutoNightFrom(timepoint);
        ThemeManager.activitiesRecreate(getActivity());
        refreshFromSettings();
    }

    private void refreshFromSettings() {
        int autoNight = AppSettings.getAutoNight();
        // The from/to category is shown only in scheduled mode, while both summaries are refreshed
        // either way.
        autoNightCategory.setVisible(autoNight == 1);
        Timepoint timeFrom = AppSettings.getAutoNightFrom();
        Timepoint timeTo = AppSettings.getAutoNightTo();
        fromPreference.setSummary(twoDigits(timeFrom.getHour()) + ":" + twoDigits(timeFrom.getMinute()));
        toPreference.setSummary(twoDigits(timeTo.getHour()) + ":" + twoDigits(timeTo.getMinute()));
    }

    /**
     * Left-pads single-digit values with a zero, so 7 becomes "07" and 23 stays "23", giving
     * summaries such as 07:05.
     */
    private String twoDigits(int val) {
        String res = String.valueOf(val);
        if (res.length() == 1) return "0" + res;
        return res;
    }

    @Override
    public int getTitleResId() {
        return R.string.auto_night_mode;
    }
}
