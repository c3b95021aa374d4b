/*
 * Builds a debug preference screen from an XML resource and binds each of eight preference keys to
 * a handler that runs one action. The actions are exiting the process, opening other screens,
 * recreating the activity, re-registering the push token, firing a captcha request, and clearing
 * the image or IM caches. Every handler returns false, so the preference framework does not treat
 * the click as consumed once the action has run.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import com.facebook.drawee.backends.pipeline.Fresco;

public class DebugSettingsFragment extends ToolbarFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences_debug);

		// findPreference returns null for a key that preferences_debug does not define, so every
		// key bound here must exist in that XML.
		findPreference("forceClose").setOnPreferenceClickListener((o) -> exitApp(o));
		findPreference("logs").setOnPreferenceClickListener((o) -> openLogs(o));
		findPreference("recreate").setOnPreferenceClickListener((o) -> recreateActivity(o));
		findPreference("refreshPushes").setOnPreferenceClickListener((o) -> refreshPushes(o));
		findPreference("vkui").setOnPreferenceClickListener((o) -> openVkUi(o));
		findPreference("forceCaptcha").setOnPreferenceClickListener((o) -> forceCaptcha(o));
		findPreference("clearFresco").setOnPreferenceClickListener((o) -> clearFresco(o));
		findPreference("clearIm").setOnPreferenceClickListener((o) -> clearIm(o));
	}

	private static boolean exitApp(Preference o) {
		// Ends the process at once, so the return below is never reached; it is there only because
		// the listener must return a boolean.
		System.exit(0);
		return false;
	}

	private boolean openLogs(Preference o) {
		showFragment(new SettingsFragment());
		return false;
	}

	private boolean recreateActivity(Preference o) {
		getActivity().recreate();
		return false;
	}

	private boolean refreshPushes(Preference o) {
		// The token is registered for the current account first, and only then is the stored flag
		// set, so the flag never claims a registration that was not attempted.
		AccountManager.registerPushToken(AccountManager.getCurrentAccount());
		AppSettings.setPushesRegistered(true);
		Toast.makeText(getActivity(), R.string.pushes_refreshed, Toast.LENGTH_SHORT).show();
		return false;
	}

	private boolean openVkUi(Preference o) {
		showFragment(new DemoLinksFragment());
		return false;
	}

	private static boolean forceCaptcha(Preference o) {
		new ForceCaptchaRequest().exec();
		return false;
	}

	private static boolean clearFresco(Preference o) {
		Fresco.getImagePipeline().clearCaches();
		return false;
	}

	private static boolean clearIm(Preference o) {
		// The explicit cast of null to SQLiteDatabase selects that overload of ImCache.clearAll.
		ImCache.clearAll((SQLiteDatabase) null);
		return false;
	}

	@Override
	public int getTitleResId() {
		return R.string.debug_settings;
	}
}
