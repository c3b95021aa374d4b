/*
 * Binds each entry of the debug preference screen to a one-off action: killing the process,
 * recreating the activity, opening the log and VKUI debug screens, re-registering pushes, forcing
 * a captcha, or clearing the Fresco image caches or the IM cache. Every click listener returns
 * false once its action has run.
 */
package ru.quavorio.sovalite.fragments.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.facebook.drawee.backends.pipeline.Fresco;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.captcha.CaptchaForce;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;
import ru.quavorio.sovalite.fragments.debug.LoggerFragment;
import ru.quavorio.sovalite.fragments.debug.VKUIDebugFragment;

public class DebugPreferencesFragment extends PreferenceToolbarFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.debug_prefs);
        findPreference("forceClose").setOnPreferenceClickListener(preference -> {
            // Ends the JVM process at once, so the return below is never reached.
            System.exit(0);
            return false;
        });
        findPreference("logs").setOnPreferenceClickListener(preference -> {
            navigate(new LoggerFragment());
            return false;
        });
        findPreference("recreate").setOnPreferenceClickListener(preference -> {
            getActivity().recreate();
            return false;
        });
        findPreference("refreshPushes").setOnPreferenceClickListener(preference -> {
            // Re-registers pushes for the current account and sets the registered flag straight
            // away, without waiting for a result.
            AccountsManager.registerPushes(AccountsManager.getCurrent());
            Prefs.setRegisteredPushes(true);
            Toast.makeText(getActivity(), R.string.refresh_requested, Toast.LENGTH_SHORT).show();
            return false;
        });
        findPreference("vkui").setOnPreferenceClickListener(p -> {
            navigate(new VKUIDebugFragment());
            return false;
        });
        findPreference("forceCaptcha").setOnPreferenceClickListener(preference -> {
            new CaptchaForce().exec();
           return false;
        });
        findPreference("clearFresco").setOnPreferenceClickListener(preference -> {
            // Empties Fresco's memory and disk image caches.
            Fresco.getImagePipeline().clearCaches();
            return false;
        });
        findPreference("clearIm").setOnPreferenceClickListener(preference -> {
            ImCache.clear();
            return false;
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.debug_preferences;
    }
}
