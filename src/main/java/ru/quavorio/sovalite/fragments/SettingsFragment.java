/*
 * Builds the app's settings screens from XML preference resources. The root screen gives each
 * category preference a click listener that navigates to a nested screen, five of which are static
 * inner fragments here. Interface settings let the user pick the dialog style from a two-item
 * dialog and show the current choice in the summary. Misc settings send an offline or online
 * account request when the offline switch flips. Message settings keep a DNR bit mask in Prefs in
 * step with four switches, disabling the per-type ones while the global bit is set. Each screen
 * supplies its toolbar title through getTitleResId.
 */
package ru.quavorio.sovalite.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.concurrent.atomic.AtomicReference;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.account.AccountSendOffline;
import ru.quavorio.sovalite.core.api.account.AccountSendOnline;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;
import ru.quavorio.sovalite.preferences.ThemedSwitchPreference;
import ru.quavorio.sovalite.themes.ThemesFragment;

public class SettingsFragment extends PreferenceToolbarFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated before the lookups below; each key used there has to exist
        // in main_settings because the result is dereferenced at once.
        addPreferencesFromResource(R.xml.main_settings);
        // Each entry opens its screen by casting the host activity to ContainerActivity, so this
        // fragment must be hosted by one.
        findPreference("about").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new AboutFragment());
            // Returning false reports the click as not handled by this listener, although
            // navigation has already happened.
            return false;
        });
        findPreference("interface").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new InterfaceSettingsFragment());
            return false;
        });
        findPreference("news").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new NewsSettingsFragment());
            return false;
        });
        findPreference("themes").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new ThemesFragment());
            return false;
        });
        findPreference("misc").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new MiscSettingsFragment());
            return false;
        });
        findPreference("messages").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new MessagesFragment());
            return false;
        });
        findPreference("apiPrefs").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(APIPreferencesFragment.newInstance(false));
            return false;
        });
        findPreference("notifPrefs").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new NotificationsPreferencesFragment());
            return false;
        });
        findPreference("debug").setOnPreferenceClickListener(preference -> {
            ((ContainerActivity)getActivity()).navigate(new DebugPreferencesFragment());
            return false;
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.settings;
    }

    /**
     * The dialog style is stored as an index shared by the choice dialog and the summary: 0 is
     * oval and 1 is flat, and update shows flat for any non-zero value.
     */
    public static class InterfaceSettingsFragment extends PreferenceToolbarFragment {
        Preference dialogStyle;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.interface_prefs);

            dialogStyle = findPreference("dialogStyle");

            dialogStyle.setOnPreferenceClickListener(preference -> {
                // The holder lets the item callback reach a dialog that is created only after the
                // callback is written; a plain local could not be referenced from inside its own
                // initializer.
                AtomicReference<AlertDialog> dialog = new AtomicReference<>();
                dialog.set(new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialogs_style)
                        .setSingleChoiceItems(new String[]{getResources().getString(R.string.dialog_style_oval),
                                getResources().getString(R.string.dialog_style_flat)}, Prefs.getDialogStyle(), (dialogInterface, i) -> {
                            // Choosing an item saves its index, refreshes the summary and
                            // dismisses the dialog, so no confirm button is needed.
                            Prefs.setDialogStyle(i);
                            update();
                            dialog.get().dismiss();
                        }).create());
                dialog.get().show();
                return false;
            });

            update();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the summary again each time the screen returns to the foreground.
            update();
        }

        private void update() {
            // For example a stored style of 1 fills current_style with the dialog_style_flat text.
            dialogStyle.setSummary(getResources().getString(R.string.current_style,
                    getResources().getString(Prefs.getDialogStyle() == 0 ? R.string.dialog_style_oval : R.string.dialog_style_flat)));
        }

        @Override
        public int getTitleResId() {
            return R.string.interface_prefs;
        }
    }

    /**
     * News and notification screens only inflate their XML and attach no listeners.
     */
    public static class NewsSettingsFragment extends PreferenceToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.news_prefs);
        }

        @Override
        public int getTitleResId() {
            return R.string.news;
        }
    }

    public static class NotificationsPreferencesFragment extends PreferenceToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.notif_prefs);
        }

        @Override
        public int getTitleResId() {
            return R.string.notifications;
        }
    }

    public static class MiscSettingsFragment extends PreferenceToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.misc_prefs);

            findPreference("offline").setOnPreferenceChangeListener((preference, newValue) -> {
                // Switching on sends AccountSendOffline and switching off sends AccountSendOnline;
                // returning true lets the preference take the new value.
                if ((boolean)newValue) {
                    new AccountSendOffline().exec();
                } else {
                    new AccountSendOnline().exec();
                }
                return true;
            });
        }

        @Override
        public int getTitleResId() {
            return R.string.misc;
        }
    }

    public static class MessagesFragment extends PreferenceToolbarFragment {
        ThemedSwitchPreference dnrGlobal, dnrDeps[];

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.messages_prefs);

            dnrGlobal = findPreference("dnrGlobal");
            // Array order maps index 0, 1 and 2 to bits 2, 4 and 8 in the listeners below.
            dnrDeps = new ThemedSwitchPreference[] {
                    findPreference("dnrPm"),
                    findPreference("dnrConversations"),
                    findPreference("dnrGroups")
            };

            // DNR mode is a bit mask: 1 = global, 2 = private messages, 4 = conversations, 8 = groups
            dnrGlobal.setChecked((Prefs.getDNRMode() & 1) > 0);
            dnrDeps[0].setChecked((Prefs.getDNRMode() & 2) > 0);
            dnrDeps[1].setChecked((Prefs.getDNRMode() & 4) > 0);
            dnrDeps[2].setChecked((Prefs.getDNRMode() & 8) > 0);

            MessagesFragment f = this;

            // Each listener sets or clears only its own bit and keeps the rest, e.g. mode 5
            // (global plus conversations) with global switched off becomes 5 & ~1 = 4, after which
            // update enables the per-type switches again.
            dnrGlobal.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean)newValue) {
                    Prefs.setDNRMode(Prefs.getDNRMode() | 1);
                } else {
                    Prefs.setDNRMode(Prefs.getDNRMode() & ~1);
                }
                f.update();
                return true;
            });

            dnrDeps[0].setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean)newValue) {
                    Prefs.setDNRMode(Prefs.getDNRMode() | 2);
                } else {
                    Prefs.setDNRMode(Prefs.getDNRMode() & ~2);
                }
                f.update();
                return true;
            });

            dnrDeps[1].setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean)newValue) {
                    Prefs.setDNRMode(Prefs.getDNRMode() | 4);
                } else {
                    Prefs.setDNRMode(Prefs.getDNRMode() & ~4);
                }
                f.update();
                return true;
            });

            dnrDeps[2].setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean)newValue) {
                    Prefs.setDNRMode(Prefs.getDNRMode() | 8);
                } else {
                    Prefs.setDNRMode(Prefs.getDNRMode() & ~8);
                }
                f.update();
                return true;
            });

            update();
        }

        @Override
        public void onResume() {
            super.onResume();
            update();
        }

        private void update() {
            // The global switch overrides the per-type ones
            if ((Prefs.getDNRMode() & 1) > 0) {
                // Only enabled state changes here: the per-type switches keep their checked state
                // and bits while disabled, since checked state is set once in onCreatePreferences.
                for (ThemedSwitchPreference p : dnrDeps)
                    p.setEnabled(false);
                // The global switch stays enabled so its bit can still be cleared.
                dnrGlobal.setEnabled(true);
            } else {
                for (ThemedSwitchPreference p : dnrDeps)
                    p.setEnabled(true);
            }
        }
    }
}
