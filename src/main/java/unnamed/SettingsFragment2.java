/*
 * Builds a settings area from preference screens that all extend ToolbarFragment. The root screen
 * turns each entry's click into a showFragment call that pushes one of the nested screens. Each
 * nested screen loads its own preference resource, reads current values from AppSettings, and
 * writes changes back from change or click listeners. Many screens refresh their summaries or
 * switch states again in onResume so they follow the stored values. Several handlers cast the host
 * activity to MainActivity or MainActivity2 to apply a change at once. Network-backed entries show
 * a progress or loader dialog first and post their results back through UiHelper.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.HeaderTextFactory;
import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.preferences.ThemedSwitchPreference;
import ru.quavorio.sovalite.view.recycler.DividerDecoration;

/**
 * Root settings list whose entries open the section screens, with custom dividers and icon sizing
 * applied while rows are bound.
 */
public class SettingsFragment2 extends ToolbarFragment implements BackPressHandler {

    /**
     * Every key named here must exist in the loaded resource, because each findPreference result
     * is used directly without a null check. Each entry only pushes a new screen; this class
     * stores no values itself.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(2132082701);
        findPreference("about").setOnPreferenceClickListener(this::openAboutScreen);
        findPreference("interface").setOnPreferenceClickListener(this::openInterfaceScreen);
        findPreference("general").setOnPreferenceClickListener(this::openGeneralScreen);
        findPreference("confidential").setOnPreferenceClickListener(this::openConfidentialScreen);
        findPreference("notifPrefs").setOnPreferenceClickListener(this::openNotificationScreen);
        findPreference("account").setOnPreferenceClickListener(this::openAccountScreen);
        findPreference("balance").setOnPreferenceClickListener(this::openBalanceScreen);
        findPreference("activity").setOnPreferenceClickListener(this::openActivityScreen);
        findPreference("tgStickers").setOnPreferenceClickListener(this::openStickersScreen);
        findPreference("news").setOnPreferenceClickListener(this::openNewsScreen);
        findPreference("sovascript").setOnPreferenceClickListener(this::openSovaScriptScreen);
    }

    /**
     * Returning false tells the preference framework the click was not consumed, so any default
     * action set on the preference in the resource still runs after the screen is pushed. The
     * other open methods follow the same pattern.
     */
    private boolean openAboutScreen(Preference preference) {
        showFragment(new AboutFragment());
        return false;
    }

    private boolean openInterfaceScreen(Preference preference) {
        showFragment(new InterfaceSettingsFragment());
        return false;
    }

    private boolean openGeneralScreen(Preference preference) {
        showFragment(new GeneralSettingsFragment());
        return false;
    }

    private boolean openConfidentialScreen(Preference preference) {
        showFragment(new ConfidentialSettingsFragment());
        return false;
    }

    private boolean openNotificationScreen(Preference preference) {
        showFragment(new NotificationSettingsFragment());
        return false;
    }

    private boolean openAccountScreen(Preference preference) {
        showFragment(new AccountSettingsFragment());
        return false;
    }

    /**
     * The "balance" key opens PromoCodesFragment, not a screen whose name matches the key.
     */
    private boolean openBalanceScreen(Preference preference) {
        showFragment(new PromoCodesFragment());
        return false;
    }

    /**
     * The "activity" key opens DoNotDisturbFragment, the dnt and dnr bitmask editor defined below.
     */
    private boolean openActivityScreen(Preference preference) {
        showFragment(new DoNotDisturbFragment());
        return false;
    }

    private boolean openStickersScreen(Preference preference) {
        showFragment(new StickersFragment());
        return false;
    }

    private boolean openNewsScreen(Preference preference) {
        showFragment(new NewsSettingsFragment());
        return false;
    }

    private boolean openSovaScriptScreen(Preference preference) {
        showFragment(new SovaScriptFragment());
        return false;
    }

    /**
     * Wraps the list created by the superclass so that a divider decoration is attached before the
     * list is shown.
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView contentView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        contentView.addItemDecoration(new DividerDecoration() {
            @Override
            protected boolean shouldSkip(int position) {
                // Skips dividers at adapter positions 1 and 6 and at the last row. The item count
                // is read on every call, so the last row stays skipped as items change. For
                // example, with 12 items the rows at 1, 6 and 11 get no divider.
                return position == 1 || position == 6 || position == SettingsFragment2.this.getListView().getAdapter().getItemCount() - 1;
            }
        });
        return contentView;
    }

    /**
     * Replaces the default adapter so that every bound row gets its icon adjusted after the
     * standard binding.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Clears the list's layout animation before the adapter is returned, so rows appear
        // without an entry animation.
        getListView().setLayoutAnimation(null);
        return new PreferenceGroupAdapter(preferenceScreen) {

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                // The standard binding runs first; the changes below override the layout values it
                // sets.
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // Category rows only get child padding. Every other row has its icon frame hidden
                // when the preference has no icon, so the title is not indented by an empty frame.
                if (preference instanceof PreferenceCategory) {
                    applyChildPadding(holder.itemView);
                } else {
                    View secondIcon = holder.itemView.findViewById(R.id.icon_frame);
                    if (secondIcon != null) {
                        secondIcon.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                        if (secondIcon.getVisibility() == View.VISIBLE) {
                            // A visible icon frame is set to 42 dp wide.
                            secondIcon.getLayoutParams().width = SVApp.dpToPx(42.0F);
                        }
                    }
                }
                // Applies to any row, categories included, that has an icon view: the icon is
                // sized to a 28 dp square.
                ImageView icon = holder.itemView.findViewById(android.R.id.icon);
                if (icon != null) {
                    ViewGroup.LayoutParams params = icon.getLayoutParams();
                    params.width = params.height = SVApp.dpToPx(28.0F);
                }
                // The exact class check tints only plain Preference rows. Subclasses such as
                // switch preferences keep their own icon colors.
                if (preference.getClass().equals(Preference.class) && icon != null) {
                    icon.setColorFilter(ColorUtils2.getThemeColor(2130968749));
                }
            }
        };
    }

    /**
     * Scrolls the list back to the top and reports false to the BackPressHandler caller.
     */
    @Override
    public boolean handleBackPress() {
        getListView().smoothScrollToPosition(0);
        return false;
    }

    @Override
    public int getTitleResId() {
        return 2131886856;
    }

    /**
     * Edits two bitmask settings, dnt and dnr. Each has a global bit 1 and per-type bits 2, 4 and
     * 8. The global bit also decides what updateSwitchStates passes to the per-type switches.
     */
    public static class DoNotDisturbFragment extends ToolbarFragment {
        /**
         * Per-type dnr switches in bit order: index 0 is bit 2, index 1 is bit 4 and index 2 is
         * bit 8.
         */
        ThemedSwitchPreference[] dnrSwitches;
        /**
         * Per-type dnt switches, using the same bit order as dnrSwitches.
         */
        ThemedSwitchPreference[] dntSwitches;
        /**
         * Switch for bit 1 of the dnr mode. It stays enabled while that bit is set.
         */
        ThemedSwitchPreference dnrGlobalSwitch;
        ThemedSwitchPreference dntGlobalSwitch;

        /**
         * Adds a divider to every row except the last one. The last position is recomputed on each
         * call.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getListView().addItemDecoration(new DividerDecoration() {
                @Override
                protected boolean shouldSkip(int position) {
                    return position == DoNotDisturbFragment.this.getListView().getAdapter().getItemCount() - 1;
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Casts the switches found by key to ThemedSwitchPreference. A key missing from the
            // resource would leave a null that later setChecked or setEnabled calls fail on.
            addPreferencesFromResource(2132082690);
            dnrGlobalSwitch = (ThemedSwitchPreference) findPreference("dnrGlobal");
            dnrSwitches = new ThemedSwitchPreference[]{
                    (ThemedSwitchPreference) findPreference("dnrPm"),
                    (ThemedSwitchPreference) findPreference("dnrConversations"),
                    (ThemedSwitchPreference) findPreference("dnrGroups")
            };
            dntGlobalSwitch = (ThemedSwitchPreference) findPreference("dntGlobal");
            dntSwitches = new ThemedSwitchPreference[]{
                    (ThemedSwitchPreference) findPreference("dntPm"),
                    (ThemedSwitchPreference) findPreference("dntConversations"),
                    (ThemedSwitchPreference) findPreference("dntGroups")
            };
            // Bit 1 is the global switch, bits 2, 4 and 8 are pm, conversations and groups
            dntGlobalSwitch.setChecked((AppSettings.getDntMode() & 1) > 0);
            // The checked states are set before the listeners are attached, so loading the stored
            // mode does not write it back.
            dntSwitches[0].setChecked((AppSettings.getDntMode() & 2) > 0);
            dntSwitches[1].setChecked((AppSettings.getDntMode() & 4) > 0);
            dntSwitches[2].setChecked((AppSettings.getDntMode() & 8) > 0);

            dntGlobalSwitch.setOnPreferenceChangeListener(this::onDntGlobalChanged);
            dntSwitches[0].setOnPreferenceChangeListener(this::onDntPmChanged);
            dntSwitches[1].setOnPreferenceChangeListener(this::onDntConversationsChanged);
            dntSwitches[2].setOnPreferenceChangeListener(this::onDntGroupsChanged);
            // The dnr switches are loaded from their own mode with the same bit layout as dnt.
            dnrGlobalSwitch.setChecked((AppSettings.getDnrMode() & 1) > 0);
            dnrSwitches[0].setChecked((AppSettings.getDnrMode() & 2) > 0);
            dnrSwitches[1].setChecked((AppSettings.getDnrMode() & 4) > 0);
            dnrSwitches[2].setChecked((AppSettings.getDnrMode() & 8) > 0);

            dnrGlobalSwitch.setOnPreferenceChangeListener(this::onDnrGlobalChanged);
            dnrSwitches[0].setOnPreferenceChangeListener(this::onDnrPmChanged);
            dnrSwitches[1].setOnPreferenceChangeListener(this::onDnrConversationsChanged);
            dnrSwitches[2].setOnPreferenceChangeListener(this::onDnrGroupsChanged);
            // The offline switch has no stored bitmask here; its listener only sends a request.
            findPreference("offline").setOnPreferenceChangeListener(DoNotDisturbFragment::onOfflineChanged);
            // Runs last because updateSwitchStates reads both switch arrays and both global switches
            // assigned above.
            updateSwitchStates();
        }

        /**
         * Each handler flips a single bit in the stored mode and leaves the others as they are.
         * For example, mode 4 with the global switch turned on becomes 4 | 1 = 5, and turning it
         * off again gives 5 & ~1 = 4.
         */
        private boolean onDntGlobalChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDntMode(AppSettings.getDntMode() | 1);
            } else {
                AppSettings.setDntMode(AppSettings.getDntMode() & ~1);
            }
            // Every handler calls updateSwitchStates after writing, so the enabled states follow
            // the new mode. Returning true lets the switch keep the new value.
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 2 of the dnt mode. Example: mode 1 plus pm gives 1 | 2 = 3.
         */
        private boolean onDntPmChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDntMode(AppSettings.getDntMode() | 2);
            } else {
                AppSettings.setDntMode(AppSettings.getDntMode() & ~2);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 4 of the dnt mode. Example: mode 7 with conversations off gives 7 & ~4 = 3.
         */
        private boolean onDntConversationsChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDntMode(AppSettings.getDntMode() | 4);
            } else {
                AppSettings.setDntMode(AppSettings.getDntMode() & ~4);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 8 of the dnt mode. Example: mode 0 plus groups gives 8.
         */
        private boolean onDntGroupsChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDntMode(AppSettings.getDntMode() | 8);
            } else {
                AppSettings.setDntMode(AppSettings.getDntMode() & ~8);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Sets or clears bit 1 of the dnr mode; updateSwitchStates then re-applies the per-type
         * switches from the new bit.
         */
        private boolean onDnrGlobalChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDnrMode(AppSettings.getDnrMode() | 1);
            } else {
                AppSettings.setDnrMode(AppSettings.getDnrMode() & ~1);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 2 of the dnr mode, handled the same way as the dnt pm switch.
         */
        private boolean onDnrPmChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDnrMode(AppSettings.getDnrMode() | 2);
            } else {
                AppSettings.setDnrMode(AppSettings.getDnrMode() & ~2);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 4 of the dnr mode.
         */
        private boolean onDnrConversationsChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDnrMode(AppSettings.getDnrMode() | 4);
            } else {
                AppSettings.setDnrMode(AppSettings.getDnrMode() & ~4);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * Bit 8 of the dnr mode. Example: mode 9 with groups off gives 9 & ~8 = 1.
         */
        private boolean onDnrGroupsChanged(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                AppSettings.setDnrMode(AppSettings.getDnrMode() | 8);
            } else {
                AppSettings.setDnrMode(AppSettings.getDnrMode() & ~8);
            }
            updateSwitchStates();
            return true;
        }

        /**
         * A true value sends SetOfflineRequest and a false value sends SetOnlineRequest. The
         * result is not awaited, and returning true keeps the new switch value whatever the
         * request's outcome.
         */
        private static boolean onOfflineChanged(Preference preference, Object newValue) {
            if ((Boolean) newValue)
                new SetOfflineRequest().exec();
            else
                new SetOnlineRequest().exec();
            return true;
        }

        /**
         * Recomputes the enabled states each time the screen resumes, so a mode changed while the
         * screen was away is reflected here.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateSwitchStates();
        }

        /**
         * When bit 1 of a mode is set, the three matching per-type switches are disabled but keep
         * their checked bits. The global switch is then re-enabled so that bit can be cleared
         * again. For example, dnr mode 3 disables all dnr per-type switches while pm still shows
         * as checked. When bit 1 is clear, all three are enabled. The dnr and dnt halves are
         * handled independently.
         */
        private void updateSwitchStates() {
            if ((AppSettings.getDnrMode() & 1) > 0) {
                for (ThemedSwitchPreference switchPreference : dnrSwitches)
                    switchPreference.setEnabled(false);
                dnrGlobalSwitch.setEnabled(true);
            } else {
                for (ThemedSwitchPreference switchPreference : dnrSwitches)
                    switchPreference.setEnabled(true);
            }
            if ((AppSettings.getDntMode() & 1) > 0) {
                for (ThemedSwitchPreference switchPreference : dntSwitches)
                    switchPreference.setEnabled(false);
                dntGlobalSwitch.setEnabled(true);
            } else {
                for (ThemedSwitchPreference switchPreference : dntSwitches)
                    switchPreference.setEnabled(true);
            }
        }

        @Override
        public int getTitleResId() {
            return 2131886116;
        }
    }

    public static class MusicSettingsFragment extends ToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the music settings resource and links its two entries to their screens.
            addPreferencesFromResource(2132082702);
            findPreference("flexmusic").setOnPreferenceClickListener(this::onFlexMusicClicked);
            findPreference("lastfm").setOnPreferenceClickListener(this::onLastFmClicked);
        }

        private boolean onFlexMusicClicked(Preference preference) {
            showFragment(new FlexMusicFragment());
            return false;
        }

        private boolean onLastFmClicked(Preference preference) {
            showFragment(new LastFmAuthFragment());
            return false;
        }

        /**
         * Same divider rule as the do-not-disturb screen: every row except the last.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getListView().addItemDecoration(new DividerDecoration() {
                @Override
                protected boolean shouldSkip(int position) {
                    return position == MusicSettingsFragment.this.getListView().getAdapter().getItemCount() - 1;
                }
            });
        }

        @Override
        public int getTitleResId() {
            return 2131886596;
        }
    }

    public static class NotificationSettingsFragment extends ToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads its preferences from the resource and adds no listeners, so any changes are
            // stored by the preferences themselves.
            addPreferencesFromResource(2132082705);
        }

        @Override
        public int getTitleResId() {
            return 2131886670;
        }
    }

    public static class LastFmAuthFragment extends ToolbarFragment {
        @SuppressLint("InflateParams")
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The auth summary is set during creation, and updated again on resume and after login
            // or logout.
            addPreferencesFromResource(2132082700);
            findPreference("auth").setOnPreferenceClickListener(this::onAuthClicked);
            updateAuthSummary();
        }

        /**
         * Builds the credential dialog from an inflated layout. When LastFmScrobbler reports a
         * login, the username field is prefilled with the stored username. The password field
         * masks its text.
         */
        private boolean onAuthClicked(Preference preference) {
            View layout = LayoutInflater.from(getActivity()).inflate(2131558449, null);
            EditText username = layout.findViewById(R.id.title);
            if (LastFmScrobbler.isLoggedIn()) username.setText(LastFmScrobbler.getUsername());
            EditText password = layout.findViewById(R.id.text);
            username.setHint(2131886522);
            password.setHint(2131886696);
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            // A mutable holder the lambdas can capture. Only edits to the password field set it,
            // so changing just the username and pressing the positive button does nothing.
            AtomicBoolean changed = new AtomicBoolean(false);
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    changed.set(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // requireNonNull throws if the fragment is not attached. The positive button submits,
            // the negative button only closes the dialog, and the neutral button logs out.
            new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(2131886177)
                    .setView(layout)
                    .setPositiveButton(2131886522, (dialog, which) -> submitCredentials(changed, username, password, dialog, which))
                    .setNegativeButton(2131886204, null)
                    .setNeutralButton(2131886815, this::onLogoutClicked)
                    .create().show();
            return false;
        }

        private void submitCredentials(AtomicBoolean changed, EditText username, EditText password, DialogInterface dialog, int which) {
            // Skips the login when the password was never edited. This also means reopening the
            // dialog and confirming does not log in again with the prefilled username.
            if (!changed.get()) return;
            Handler handler = UiHelper.mainHandler;
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(2131886521));
            progress.show();
            // login is given the raw text of both fields. Both outcomes are posted to the main
            // handler before the progress dialog and the UI are touched.
            LastFmScrobbler.login(username.getText().toString(), password.getText().toString(), new LastFmScrobbler.AuthCallback() {
                @Override
                public void onSuccess() {
                    handler.post(this::finishLogin);
                }

                private void finishLogin() {
                    progress.dismiss();
                    // Re-reads the login state so the summary shows the new username.
                    updateAuthSummary();
                }

                @Override
                public void onFailure() {
                    handler.post(this::showLoginError);
                }

                private void showLoginError() {
                    progress.dismiss();
                    Toast.makeText(getActivity(), 2131886175, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Logs out and refreshes the summary at once. The dialog closes by the standard button
         * behavior.
         */
        private void onLogoutClicked(DialogInterface d, int i) {
            LastFmScrobbler.logout();
            updateAuthSummary();
        }

        @Override
        public void onResume() {
            super.onResume();
            updateAuthSummary();
        }

        /**
         * Shows a format string filled with the username when logged in, and a fixed string
         * otherwise.
         */
        private void updateAuthSummary() {
            findPreference("auth").setSummary(LastFmScrobbler.isLoggedIn() ? getString(2131886179, LastFmScrobbler.getUsername()) : getString(2131886628));
        }

        @Override
        public int getTitleResId() {
            return 2131886499;
        }
    }

    public static class NewsSettingsFragment extends ToolbarFragment {
        /**
         * Kept from onCreatePreferences so updateNewsListSummary can set its summary later.
         */
        Preference newsListPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(2132082704);
            newsListPref = findPreference("newsListId");
            newsListPref.setOnPreferenceClickListener(this::onNewsListClicked);
            findPreference("compact_news").setOnPreferenceChangeListener(this::onCompactNewsChanged);
            updateNewsListSummary();
        }

        /**
         * Shows a progress dialog, loads the available news lists, then offers them in a chooser
         * whose first entry is the default feed.
         */
        private boolean onNewsListClicked(Preference preference) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(2131886521));
            progress.show();
            new NewsfeedListsRequest().exec(new ApiCallback<PagedList<NewsfeedListsRequest.NewsfeedList>>() {
                @Override
                public void onSuccess(PagedList<NewsfeedListsRequest.NewsfeedList> newsfeedLists) {
                    onListsLoaded(newsfeedLists);
                }

                public void onListsLoaded(PagedList<NewsfeedListsRequest.NewsfeedList> newsfeedLists) {
                    progress.cancel();
                    // The chooser array is one longer than the result. Index 0 holds the default
                    // label and list i sits at i + 1. For example, two lists give the entries
                    // default, list 0 and list 1.
                    String[] array = new String[newsfeedLists.size() + 1];
                    array[0] = getString(2131886622);
                    for (int i = 0; i < newsfeedLists.size(); i++)
                        array[i + 1] = newsfeedLists.get(i).title;
                    // Only the dialog creation is posted to the main handler; building the array
                    // runs on the callback's own thread.
                    UiHelper.mainHandler.post(() -> showListDialog(array, newsfeedLists));
                }

                private void showListDialog(String[] array, PagedList<NewsfeedListsRequest.NewsfeedList> newsfeedLists) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(2131886517)
                            .setItems(array, (dialog, which) -> onListItemSelected(newsfeedLists, dialog, which))
                            .create().show();
                }

                private void onListItemSelected(PagedList<NewsfeedListsRequest.NewsfeedList> newsfeedLists, DialogInterface dialog, int which) {
                    // Index 0 stores id 0 with the default label. Any other index maps back by
                    // subtracting one, so choosing entry 2 stores newsfeedLists.get(1).
                    if(which == 0) {
                        AppSettings.setDefaultNewsList(0, getResources().getString(2131886622));
                    } else {
                        NewsfeedListsRequest.NewsfeedList list = newsfeedLists.get(which - 1);
                        AppSettings.setDefaultNewsList(list.id, list.title);
                    }
                    // The summary is refreshed right after storing, so the new choice shows
                    // without leaving the screen.
                    updateNewsListSummary();
                }

                @Override
                public void onFailed(Exception e) {
                    // On failure the progress dialog is only cancelled, on the main handler, and
                    // no chooser is shown.
                    e.printStackTrace();
                    UiHelper.mainHandler.post(progress::cancel);
                }
            });
            return false;
        }

        /**
         * Stores the new flag, then removes entry 0 of the host's navState.stacksByTab. The cast
         * requires a MainActivity2 host. Returning true keeps the switch value.
         */
        private boolean onCompactNewsChanged(Preference pref, Object newValue) {
            AppSettings.setCompactNews((Boolean) newValue);
            MainActivity2.NavState navState = (MainActivity2.NavState) ((MainActivity2) getActivity()).getNavState();
            navState.stacksByTab.remove(0);
            return true;
        }

        /**
         * Shows the title of the stored default list; after choosing index 0 this is the default
         * label.
         */
        private void updateNewsListSummary() {
            newsListPref.setSummary(AppSettings.getDefaultNewsList().title);
        }

        @Override
        public int getTitleResId() {
            return 2131886622;
        }
    }

    public static class InterfaceSettingsFragment extends ToolbarFragment {
        /**
         * These three fields must be assigned before updateSummaries runs, because it sets all
         * three summaries.
         */
        Preference dialogStylePref;
        Preference messageStylePref;
        Preference openFragmentPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(2132082698);
            findPreference("themes").setOnPreferenceClickListener(this::openThemesScreen);
            findPreference("wallpaper").setOnPreferenceClickListener(this::openWallpaperScreen);
            findPreference("enableCounters").setOnPreferenceChangeListener(InterfaceSettingsFragment::onCountersChanged);
            findPreference("drawer").setOnPreferenceChangeListener(this::onDrawerChanged);
            findPreference("statusbarDim").setOnPreferenceChangeListener(this::onStatusbarDimChanged);
            findPreference("editDock").setOnPreferenceClickListener(this::openEditDock);
            findPreference("swipeTransformer").setOnPreferenceClickListener(this::onSwipeTransformerClicked);
            findPreference("toolbarAlign").setOnPreferenceClickListener(this::onToolbarAlignClicked);
            dialogStylePref = findPreference("dialogStyle");
            dialogStylePref.setOnPreferenceClickListener(this::onDialogStyleClicked);
            messageStylePref = findPreference("messageStyle");
            messageStylePref.setOnPreferenceClickListener(this::onMessageStyleClicked);
            openFragmentPref = findPreference("openFragment");
            openFragmentPref.setOnPreferenceClickListener(this::onOpenFragmentClicked);
            // Called after the three fields are assigned; the bottomShift listener does not depend
            // on it.
            updateSummaries();
            findPreference("bottomShift").setOnPreferenceChangeListener(this::onBottomShiftChanged);
        }

        private boolean openThemesScreen(Preference preference) {
            showFragment(new ThemeListFragment());
            return false;
        }

        private boolean openWallpaperScreen(Preference preference) {
            showFragment(new WallpaperPickerFragment());
            return false;
        }

        /**
         * Ignores the new value and re-posts the current badge counts for messages and
         * notifications, so subscribers redraw with the changed setting. The preference stores the
         * value itself since the listener returns true.
         */
        private static boolean onCountersChanged(Preference preference, Object newValue) {
            EventDispatcher.postEvent(new UnreadCounterEvent(BottomNavHelper.badgeCounts.get(BottomNavHelper.BADGE_ID_MESSAGES)));
            EventDispatcher.postEvent(new SettingIntEvent(BottomNavHelper.badgeCounts.get(BottomNavHelper.BADGE_ID_NOTIFICATIONS)));
            return true;
        }

        private boolean onDrawerChanged(Preference preference, Object newValue) {
            AppSettings.setDrawerEnabled((boolean) newValue);
            // Only a MainActivity host gets applyDrawerSetting; any other host just keeps the stored
            // setting.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).applyDrawerSetting();
            return true;
        }

        /**
         * Stores the flag and applies it at once only on a MainActivity host, as the drawer
         * setting does.
         */
        private boolean onStatusbarDimChanged(Preference preference, Object newValue) {
            AppSettings.setStatusbarDim((boolean) newValue);
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).applyStatusbarDim();
            return true;
        }

        /**
         * Unlike the other open methods, this one returns true, reporting the click as consumed.
         */
        private boolean openEditDock(Preference preference) {
            showFragment(new EditDockFragment());
            return true;
        }

        /**
         * Does nothing when the fragment is detached. Otherwise it shows an action sheet built
         * from an array resource, and the chosen item's value is handled by onTransformerSelected.
         */
        private boolean onSwipeTransformerClicked(Preference preference) {
            if(getActivity() != null) {
                UiHelper.createActionSheetFromArray(getActivity(), 2130903040)
                        .setHeaderFactory(HeaderTextFactory.ofText(getString(2131886950)))
                        .setClickListener(this::onTransformerSelected)
                        .present();
            }
            return false;
        }

        /**
         * Stores the chosen value and refreshes the current page so it takes effect. The host must
         * be a MainActivity2 whenever an activity is attached.
         */
        private boolean onTransformerSelected(ActionSheetDialog.ActionSheetItem item) {
            AppSettings.setSwipeTransformer(item.value);
            if(getActivity() != null) ((MainActivity2) getActivity()).refreshCurrentPage();
            return true;
        }

        /**
         * Offers three alignments whose item values 0, 1 and 2 are stored as is by
         * onToolbarAlignSelected.
         */
        private boolean onToolbarAlignClicked(Preference preference) {
            UiHelper.createActionSheet(getActivity())
                    .setHeaderFactory(HeaderTextFactory.ofText(getString(2131886989)))
                    .setItems(Arrays.asList(
                            new ActionSheetDialog.ActionSheetItem(0, 2131886146),
                            new ActionSheetDialog.ActionSheetItem(1, 2131886144),
                            new ActionSheetDialog.ActionSheetItem(2, 2131886145)))
                    .setClickListener(this::onToolbarAlignSelected)
                    .present();
            return false;
        }

        /**
         * Stores the gravity, then walks the fragment stack of the current page so that
         * already-open screens realign. A fragment matching ToolbarTextFragment gets only
         * applyTitleGravity, because that test comes first in the else-if chain.
         */
        private boolean onToolbarAlignSelected(ActionSheetDialog.ActionSheetItem item) {
            AppSettings.setToolbarGravity(item.value);
            for(Fragment fragment : ((MainActivity2) getActivity()).getCurrentPage().getFragmentsStack()) {
                if(fragment instanceof ToolbarTextFragment) {
                    ((ToolbarTextFragment) fragment).applyTitleGravity();
                } else if(fragment instanceof ToolbarFragment) {
                    ((ToolbarFragment) fragment).applyTitleAlignment();
                }
            }
            return true;
        }

        /**
         * The holder lets the item lambda reach the dialog built in the same expression. It is
         * filled before show, so a tap always finds it.
         */
        private boolean onDialogStyleClicked(Preference preference) {
            AtomicReference<AlertDialog> dialog = new AtomicReference<>();
            dialog.set(new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(2131886317)
                    .setSingleChoiceItems(new String[]{getResources().getString(2131886314),
                            getResources().getString(2131886313)
                    }, AppSettings.getDialogStyle() - 1, (d, v) -> onDialogStyleSelected(dialog, d, v))
                    .create());
            dialog.get().show();
            return false;
        }

        /**
         * Maps the tapped index back to a stored style by adding 1, refreshes the summaries, and
         * closes the dialog. Tapping the first item stores 1.
         */
        private void onDialogStyleSelected(AtomicReference<AlertDialog> dialog, DialogInterface d, int v) {
            AppSettings.setDialogStyle(v + 1);
            updateSummaries();
            dialog.get().dismiss();
        }

        private boolean onMessageStyleClicked(Preference preference) {
            AtomicReference<AlertDialog> dialog = new AtomicReference<>();
            dialog.set(new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(2131886584)
                    .setSingleChoiceItems(new String[]{getResources().getString(2131886592),
                            getResources().getString(2131886593),
                            getResources().getString(2131886594)
                    }, AppSettings.getMessageStyle().ordinal(), (d, v) -> onMessageStyleSelected(dialog, d, v))
                    .create());
            dialog.get().show();
            return false;
        }

        /**
         * Stores the tapped index as the style. It then clears the host's recycled view pool
         * before setupRecycler, so views built for the old style are not reused. Without an
         * attached activity only the setting and summaries change.
         */
        private void onMessageStyleSelected(AtomicReference<AlertDialog> dialog, DialogInterface d, int v) {
            AppSettings.setMessageStyle(v);
            updateSummaries();
            MainActivity2 activity = (MainActivity2) getActivity();
            if(activity != null) {
                activity.recycledViewPool.clear();
                activity.setupRecycler();
            }
            dialog.get().dismiss();
        }

        private boolean onOpenFragmentClicked(Preference preference) {
            AtomicReference<AlertDialog> dialog = new AtomicReference<>();
            dialog.set(new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(2131886687)
                    .setSingleChoiceItems(new String[]{getResources().getString(2131886622),
                            getResources().getString(2131886329),
                            getResources().getString(2131886583),
                            getResources().getString(2131886670),
                            getResources().getString(2131886587),
                    }, AppSettings.getOpeningFragment(), (d, v) -> onOpenFragmentSelected(dialog, d, v))
                    .create());
            dialog.get().show();
            return false;
        }

        /**
         * Stores the tapped index 0 to 4 as is and refreshes the summaries.
         */
        private void onOpenFragmentSelected(AtomicReference<AlertDialog> dialog, DialogInterface d, int v) {
            AppSettings.setOpeningFragment(v);
            updateSummaries();
            dialog.get().dismiss();
        }

        /**
         * Stores the flag and rebuilds the bottom navigation. requireNonNull throws when detached,
         * and the host must be a MainActivity2.
         */
        private boolean onBottomShiftChanged(Preference preference, Object newValue) {
            AppSettings.setBottomShift((boolean) newValue);
            ((MainActivity2) Objects.requireNonNull(getActivity())).updateBottomNav();
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateSummaries();
        }

        /**
         * Builds all three summaries from AppSettings. Dialog and message styles are wrapped in
         * the same format string. The opening screen is shown as its bare label.
         */
        private void updateSummaries() {
            int textId = SettingsFragment2.getDialogStyleTextId(AppSettings.getDialogStyle());
            dialogStylePref.setSummary(getResources().getString(2131886286, getResources().getString(textId)));
            int fragmentId;
            // Values 1 to 4 map to their own labels. Any other value, including 0 or an
            // out-of-range value, falls to the first label.
            switch (AppSettings.getOpeningFragment()) {
                case 1:
                    fragmentId = 2131886329;
                    break;
                case 2:
                    fragmentId = 2131886583;
                    break;
                case 3:
                    fragmentId = 2131886670;
                    break;
                case 4:
                    fragmentId = 2131886587;
                    break;
                default:
                    fragmentId = 2131886622;
            }
            openFragmentPref.setSummary(getResources().getString(fragmentId));
            int styleId;
            // Ordinals 0 and 1 map to their labels, and every higher ordinal shows the third.
            switch (AppSettings.getMessageStyle().ordinal()) {
                case 0:
                    styleId = 2131886592;
                    break;
                case 1:
                    styleId = 2131886593;
                    break;
                default:
                    styleId = 2131886594;
            }
            messageStylePref.setSummary(getResources().getString(2131886286, getResources().getString(styleId)));
        }

        @Override
        public int getTitleResId() {
            return 2131886486;
        }
    }

    public static class AccountSettingsFragment extends ToolbarFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Two entries, each pushing its own screen; this screen stores no values.
            addPreferencesFromResource(2132082689);
            findPreference("activityHistory").setOnPreferenceClickListener(this::onActivityHistoryClicked);
            findPreference("apps").setOnPreferenceClickListener(this::onAppsClicked);
        }

        private boolean onActivityHistoryClicked(Preference preference) {
            showFragment(new FeedFragment2());
            return false;
        }

        private boolean onAppsClicked(Preference preference) {
            showFragment(new ItemsFragment());
            return false;
        }

        @Override
        public int getTitleResId() {
            return 2131886111;
        }
    }

    public static class GeneralSettingsFragment extends ToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(2132082697);
            findPreference("apiPrefs").setOnPreferenceClickListener(this::onApiPrefsClicked);
            // The oggVoice entry is shown only while AppSettings.isOggEgg() returns true and is
            // re-checked only when the screen is recreated.
            findPreference("oggVoice").setVisible(AppSettings.isOggEgg());
        }

        private boolean onApiPrefsClicked(Preference preference) {
            // Opens the proxy settings through its factory with false as the argument.
            showFragment(ProxySettingsFragment.newInstance(false));
            return false;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getListView().addItemDecoration(new DividerDecoration() {
                @Override
                protected boolean shouldSkip(int position) {
                    // Only the row at position 1 gets no divider; the last row keeps its divider
                    // here.
                    return position == 1;
                }
            });
        }

        @Override
        public int getTitleResId() {
            return 2131886445;
        }
    }

    public static class ConfidentialSettingsFragment extends ToolbarFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(2132082693);
            findPreference("privacy").setOnPreferenceClickListener(this::onPrivacyClicked);
            findPreference("online").setOnPreferenceClickListener(this::onOnlineClicked);
        }

        private boolean onPrivacyClicked(Preference preference) {
            // Opens a web screen built from a URL template whose two placeholders UrlWebFragment
            // fills in.
            showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/privacy?lang=%s"));
            return false;
        }

        /**
         * When attached, shows a loader inside a view of the host, themed dark or light to match
         * the current theme, then requests the account privacy settings. On success the loader is
         * dismissed and PrivacySettingsFragment opens with the loaded settings. On failure the
         * loader is dismissed and a toast is shown. Both paths run through
         * UiHelper.postToMainThread.
         */
        private boolean onOnlineClicked(Preference preference) {
            Activity activity = getActivity();
            if(activity != null) {
                LoaderDialog dialog = new LoaderDialog(activity, (ViewGroup) activity.findViewById(2131362023));
                dialog.setDarkBackground(ColorUtils2.getCurrentTheme().isDark);
                dialog.show();
                new AccountPrivacyRequest().exec(new ApiCallback<AccountPrivacyRequest.PrivacySettings>() {
                    @Override
                    public void onSuccess(AccountPrivacyRequest.PrivacySettings privacySettings) {
                        onPrivacyLoaded(privacySettings);
                    }

                    public void onPrivacyLoaded(AccountPrivacyRequest.PrivacySettings privacySettings) {
                        // The dialog and the screen change are posted to the main thread, because
                        // they must not run on the callback's thread.
                        UiHelper.postToMainThread(()-> dismissAndOpen(dialog,privacySettings));
                    }
                    private void dismissAndOpen(LoaderDialog dialog, AccountPrivacyRequest.PrivacySettings privacySettings){
                        dialog.dismiss();
                        showFragment(PrivacySettingsFragment.newInstance(privacySettings));
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        // The activity captured at click time is used for the toast, so the toast
                        // does not depend on getActivity at failure time.
                        UiHelper.postToMainThread(() -> showFailure(dialog, activity));
                    }
                    private static void showFailure(LoaderDialog dialog, Activity activity){
                        dialog.dismiss();
                        Toast.makeText(activity, 2131886373, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getListView().addItemDecoration(new DividerDecoration() {
                @Override
                protected boolean shouldSkip(int position) {
                    return position == 1;
                }
            });
        }

        @Override
        public int getTitleResId() {
            return 2131886257;
        }
    }

    /**
     * Maps a stored dialog style to its label. Style 1 gives the first chooser label, 0 gives a
     * separate label, and every other value gives the second label. For example, stored 2, from
     * chooser index 1, falls to the default.
     */
    private static int getDialogStyleTextId(int styleId){
        switch (styleId) {
            case 0:
                return 2131886315;
            case 1:
                return 2131886314;
            default:
                return 2131886313;
        }
    }

}
