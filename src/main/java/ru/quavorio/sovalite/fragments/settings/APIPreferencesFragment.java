/*
 * Lets the user edit the API, OAuth, VKUI static and FOAF hosts kept in shared preferences. One
 * change listener serves all four host preferences and also the preset and reset buttons. It
 * writes the string, shows it as the summary and broadcasts an OAuth reload action, and for the
 * API host it also resets and restarts long polling. newInstance stores whether the screen was
 * opened from login, onCreate reads it back, and shouldHideNavigation reports it.
 */
package ru.quavorio.sovalite.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;
import ru.quavorio.sovalite.im.LongPoll;

public class APIPreferencesFragment extends PreferenceToolbarFragment implements HideableNavigationFragment {
    /**
     * Argument key for the opened-from-login flag written by newInstance and read in onCreate.
     */
    private static final String ARG_OPENED_FROM_LOGIN_SCREEN = "login";

    /**
     * Creates {@link APIPreferencesFragment} with specified openedFromLoginScreen value
     * @param openedFromLoginScreen True, if fragment was started from the login screen.
     *                              In that case, navigation is hidden
     * @return new instance of {@link APIPreferencesFragment}
     */
    public static APIPreferencesFragment newInstance(boolean openedFromLoginScreen) {
        APIPreferencesFragment fragment = new APIPreferencesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPENED_FROM_LOGIN_SCREEN, openedFromLoginScreen);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays false when the fragment has no arguments bundle, because onCreate returns early.
     */
    private boolean mOpenedFromLoginScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) return;
        mOpenedFromLoginScreen = arguments.getBoolean(ARG_OPENED_FROM_LOGIN_SCREEN);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.api_prefs);
        // One intent is built per onCreatePreferences call and reused for every broadcast the
        // listener sends.
        Intent intent = new Intent("ru.quavorio.sovalite.action.RELOAD_OAUTH");
        Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> {
            // The listener saves the value itself and returns true, so the framework accepts the
            // change too. The cast assumes every value passed in is a String.
            Prefs.getSharedPrefs().edit().putString(preference.getKey(), (String) newValue).apply();
            preference.setSummary((CharSequence) newValue);
            SVApp.instance.sendBroadcast(intent);
            // Only an API host change resets and restarts long polling, so polling picks up the
            // new host.
            if(preference.getKey().equals("apiUrl")) {
                LongPoll.reset();
                LongPoll.start();
            }
            return true;
        };
        // Summaries start from the Prefs getters so the current values show before any edit.
        findPreference("apiUrl").setOnPreferenceChangeListener(changeListener);
        findPreference("apiUrl").setSummary(Prefs.getAPI());
        findPreference("oauthUrl").setOnPreferenceChangeListener(changeListener);
        findPreference("oauthUrl").setSummary(Prefs.getOAuth());
        findPreference("vkuiHost").setOnPreferenceChangeListener(changeListener);
        findPreference("vkuiHost").setSummary(Prefs.getVKUIHost());
        findPreference("vkfoaf").setOnPreferenceChangeListener(changeListener);
        findPreference("vkfoaf").setSummary(Prefs.getVKFoaf());
        // Shows a dialog with a linkified description. Confirming pushes four fixed proxy hosts
        // through the same listener, giving four broadcasts and one long-poll restart.
        findPreference("proxyPreset").setOnPreferenceClickListener(preference -> {
            Context ctx = getActivity();
            TextView tv = new TextView(ctx);
            SpannableString ss = new SpannableString(ctx.getString(R.string.xtrafrancyz_desc));
            Linkify.addLinks(ss, Linkify.WEB_URLS);
            tv.setText(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // The dialog view gets 8dp horizontal padding and half that, 4dp, vertically.
            int horPadding = SVApp.dp(8);
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.xtrafrancyz_proxy)
                    .setView(tv, horPadding, horPadding / 2, horPadding, horPadding / 2)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        changeListener.onPreferenceChange(findPreference("apiUrl"), "api-proxy.example");
                        changeListener.onPreferenceChange(findPreference("oauthUrl"), "oauth-proxy.example");
                        changeListener.onPreferenceChange(findPreference("vkuiHost"), "api-proxy.example/@static.vk.com");
                        changeListener.onPreferenceChange(findPreference("vkfoaf"), "api-proxy.example/_/vk.com/foaf.php");
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
            return true;
        });
        // Reset sends the default hosts through the listener without asking for confirmation;
        // again only the apiUrl entry restarts long polling.
        findPreference("reset").setOnPreferenceClickListener(preference -> {
            changeListener.onPreferenceChange(findPreference("apiUrl"), "api.vk.com");
            changeListener.onPreferenceChange(findPreference("oauthUrl"), "oauth.vk.com");
            changeListener.onPreferenceChange(findPreference("vkuiHost"), "static.vk.com");
            changeListener.onPreferenceChange(findPreference("vkfoaf"), "vk.com/foaf.php");
            return true;
        });
    }

    @Override
    public boolean shouldHideNavigation() {
        return mOpenedFromLoginScreen;
    }

    @Override
    public int getTitleResId() {
        return R.string.api_preferences;
    }
}
