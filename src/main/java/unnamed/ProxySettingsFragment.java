/*
 * Preference screen for the host addresses the app connects to, with a dialog that fills in a
 * preset of proxy hosts and a button that restores the default hosts. Every host change, whether
 * typed, preset or reset, goes through one shared change listener that saves the string to
 * AppSettings' preferences, updates the summary, sends the RELOAD_OAUTH broadcast and, for apiUrl,
 * restarts long polling. newInstance stores a login flag in the arguments, onCreate reads it, and
 * hidesDock returns it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.view.recycler.DividerDecoration;

public class ProxySettingsFragment extends ToolbarFragment implements BackInterceptor {
    /**
     * Set from the "login" argument; stays false when the fragment has no arguments.
     */
    private boolean loginMode;

    public static ProxySettingsFragment newInstance(boolean login) {
        ProxySettingsFragment fragment = new ProxySettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("login", login);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.proxy_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;
        loginMode = args.getBoolean("login");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new DividerDecoration() {
            @Override
            protected boolean shouldSkip(int position){
                // Skips the divider under the second-to-last row; with 7 rows, position 5 gets
                // none.
                return position == getListView().getAdapter().getItemCount() - 2;
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_proxy_settings);

        // One broadcast intent is built and sent again for every host change.
        Intent broadcast = new Intent("ru.quavorio.sovalite.action.RELOAD_OAUTH");
        // The same listener handles user edits to the four host fields and the values written by
        // the preset and reset actions.
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = (preference, newValue) ->
                saveHostPreference(broadcast, preference, newValue);
        findPreference("apiUrl").setOnPreferenceChangeListener(onPreferenceChangeListener);
        // Each summary starts as the value currently stored in AppSettings and is replaced on
        // every change.
        findPreference("apiUrl").setSummary(AppSettings.getApiUrl());
        findPreference("oauthUrl").setOnPreferenceChangeListener(onPreferenceChangeListener);
        findPreference("oauthUrl").setSummary(AppSettings.getOauthUrl());
        findPreference("vkuiHost").setOnPreferenceChangeListener(onPreferenceChangeListener);
        findPreference("vkuiHost").setSummary(AppSettings.getVkuiHost());
        findPreference("vkdesktop").setOnPreferenceChangeListener(onPreferenceChangeListener);
        findPreference("vkdesktop").setSummary(AppSettings.getVkDesktopHost());

        findPreference("proxyhost").setOnPreferenceClickListener(preference -> showProxyDialog(onPreferenceChangeListener, preference));
        findPreference("reset").setOnPreferenceClickListener(preference -> resetHosts(onPreferenceChangeListener, preference));
    }

    private static boolean saveHostPreference(Intent broadcast, Preference preference, Object newValue) {
        // The value is stored under the preference's own key and cast to String, so every caller
        // must pass a string; apply writes asynchronously.
        AppSettings.getPrefs().edit().putString(preference.getKey(), (String) newValue).apply();
        preference.setSummary((CharSequence) newValue);
        SVApp.instance.sendBroadcast(broadcast);

        // Only a change to apiUrl stops long polling and starts it again, stopping first so that a
        // fresh poll begins.
        if (preference.getKey().equals("apiUrl")) {
            LongPollManager.stopPolling();
            LongPollManager.startLongPoll();
        }
        // Returning true tells the preference to accept the new value.
        return true;
    }

    private boolean showProxyDialog(Preference.OnPreferenceChangeListener onPreferenceChangeListener, Preference preference) {
        Context context = getActivity();
        assert context != null;
        TextView info = new TextView(context);
        SpannableString string = new SpannableString(context.getString(R.string.public_proxy_description));
        // Web addresses in the description become clickable spans, and LinkMovementMethod is
        // needed for taps on them to work.
        Linkify.addLinks(string, Linkify.WEB_URLS);
        info.setText(string);
        info.setMovementMethod(LinkMovementMethod.getInstance());
        // Gives the dialog text 8dp of padding left and right and 4dp top and bottom.
        int margin = SVApp.dpToPx(8);
        new AlertDialog.Builder(context)
                .setTitle(R.string.public_proxy)
                .setView(info, margin, margin / 2, margin, margin / 2)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        applyProxyHosts(onPreferenceChangeListener, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
        return true;
    }

    private void applyProxyHosts(Preference.OnPreferenceChangeListener onPreferenceChangeListener, DialogInterface dialog, int which) {
        // Calls the shared listener directly for each field, so each of the four hosts is saved
        // and broadcast on its own, apiUrl first.
        onPreferenceChangeListener.onPreferenceChange(findPreference("apiUrl"), "vk-api-proxy.proxy-host.example");
        onPreferenceChangeListener.onPreferenceChange(findPreference("oauthUrl"), "vk-oauth-proxy.proxy-host.example");
        onPreferenceChangeListener.onPreferenceChange(findPreference("vkuiHost"), "vk-static-proxy.proxy-host.example");
        onPreferenceChangeListener.onPreferenceChange(findPreference("vkdesktop"), "vk-api-proxy.proxy-host.example/_/vk.com");
    }

    private boolean resetHosts(Preference.OnPreferenceChangeListener onPreferenceChangeListener, Preference preference) {
        // Restores the default hosts through the same listener; returning true marks the click as
        // handled.
        onPreferenceChangeListener.onPreferenceChange(findPreference("apiUrl"), "api.vk.com");
        onPreferenceChangeListener.onPreferenceChange(findPreference("oauthUrl"), "oauth.vk.com");
        onPreferenceChangeListener.onPreferenceChange(findPreference("vkuiHost"), "static.vk.com");
        onPreferenceChangeListener.onPreferenceChange(findPreference("vkdesktop"), "vk.com");
        return true;
    }

    @Override
    public boolean hidesDock() {
        // In login mode the dock is hidden.
        return loginMode;
    }
}
