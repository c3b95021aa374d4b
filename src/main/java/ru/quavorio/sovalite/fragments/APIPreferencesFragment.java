/*
 * Settings screen for the API and OAuth endpoint URLs. Changing either URL broadcasts a reload
 * action. When the screen is opened from login, it asks for the navigation bar to be hidden.
 */
package ru.quavorio.sovalite.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;

public class APIPreferencesFragment extends PreferenceToolbarFragment implements HideableNavigationFragment {
    /**
     * Argument key for the flag that tells whether the screen was opened from the login screen.
     */
    private static final String ARG_OPENED_FROM_LOGIN_SCREEN = "login";

    private boolean mOpenedFromLoginScreen;

    /**
     * Stores the flag in the arguments so it survives fragment re-creation. onCreate reads it
     * back.
     */
    public static APIPreferencesFragment newInstance(boolean openedFromLoginScreen) {
        APIPreferencesFragment fragment = new APIPreferencesFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_OPENED_FROM_LOGIN_SCREEN, openedFromLoginScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments the flag keeps its default of false, so navigation stays visible.
        if (bundle == null)
            return;

        mOpenedFromLoginScreen = bundle.getBoolean(ARG_OPENED_FROM_LOGIN_SCREEN);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.api_prefs);

        // One Intent is built and then sent on every change to either preference.
        Intent reloadOauth = new Intent("ru.quavorio.sovalite.action.RELOAD_OAUTH");
        // Returning true lets the preference save the new value.
        Preference.OnPreferenceChangeListener listener = (preference, newValue) -> {
            SVApp.instance.sendBroadcast(reloadOauth);
            return true;
        };
        findPreference("apiUrl").setOnPreferenceChangeListener(listener);
        findPreference("oauthUrl").setOnPreferenceChangeListener(listener);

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
