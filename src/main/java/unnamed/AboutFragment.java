/*
 * Builds the about screen from a preference XML resource and wires its entries to actions. The
 * version entry shows the app's version and, when tapped, starts a refresh of verified-badge data,
 * with toasts for start, success and failure. The licenses entry and five contributor entries each
 * open another screen through showFragment.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.preference.Preference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;

public class AboutFragment extends ToolbarFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated before any findPreference call, because findPreference
        // returns null for keys that are not yet loaded.
        addPreferencesFromResource(R.xml.about_prefs);
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flags 0 ask for basic package info, which is enough for versionName and versionCode;
            // if NameNotFoundException is thrown, the version entry gets neither its click
            // listener nor its summary, but the entries after the try block are still wired.
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            Preference verPref = findPreference("version");
            // Returning false lets the preference go on with its default click handling.
            verPref.setOnPreferenceClickListener((v) -> {
                // This toast appears right away on click, before fetchVerifData reports success or
                // failure.
                Toast.makeText(SVApp.instance, R.string.updating, Toast.LENGTH_SHORT).show();
                Handler h = UiHelper.mainHandler;
                // Toasts from the update callbacks are posted through the UI handler, because they
                // are shown from outside this click handler.
                VerifiedBadges.fetchVerifData(new VerifiedBadges.SyncCallback() {
                    @Override
                    public void onSynced() {
                        h.post(() -> Toast.makeText(SVApp.instance, R.string.update_success, Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onError(Exception e) {
                        h.post(() -> Toast.makeText(SVApp.instance, R.string.update_error, Toast.LENGTH_SHORT).show());
                    }
                });
                return false;
            });
            // Shows both the version name and the version code, with the code passed as a string.
            verPref.setSummary(getResources().getString(R.string.lite_version, pi.versionName, String.valueOf(pi.versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each remaining entry is looked up by its key from about_prefs, so renaming a key in the
        // XML without changing it here makes findPreference return null.
        findPreference("licenses").setOnPreferenceClickListener((clickedPref) -> {
            showFragment(new LicensesFragment());
            return false;
        });
        findPreference("contributorOne").setOnPreferenceClickListener(clickedPref -> {
            // Each contributor entry passes one fixed numeric user id to navigateToProfile.
            navigateToProfile(166390935);
            return false;
        });
        findPreference("contributorTwo").setOnPreferenceClickListener(clickedPref -> {
            navigateToProfile(149227369);
            return false;
        });
        findPreference("contributorThree").setOnPreferenceClickListener(clickedPref -> {
            navigateToProfile(311598391);
            return false;
        });
        findPreference("contributorFour").setOnPreferenceClickListener(clickedPref -> {
            navigateToProfile(136159091);
            return false;
        });
        findPreference("contributorFive").setOnPreferenceClickListener(clickedPref -> {
            navigateToProfile(255787012);
            return false;
        });
        // Shown only when AppSettings.isAzurLaneInstalled() returns true.
        findPreference("shitImage").setVisible(AppSettings.isAzurLaneInstalled());
    }

    private void navigateToProfile(int userId) {
        // Opens the screen built by ProfileFragment.newInstance for the given id, through the same
        // showFragment call the licenses entry uses.
        showFragment(ProfileFragment.newInstance(userId));
    }

    @Override
    public int getTitleResId() {
        // Supplies the string resource used as this screen's title.
        return R.string.about;
    }
}
