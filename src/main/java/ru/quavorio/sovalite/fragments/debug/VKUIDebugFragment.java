/*
 * Lists a fixed set of titled web app URLs as preference rows, each opening VKUIFragment with its
 * URL when tapped. The map is filled when the field is initialised; onCreatePreferences reuses the
 * flags preference layout, renames its "category" group and adds a row per map entry.
 */
package ru.quavorio.sovalite.fragments.debug;

import android.os.Bundle;

import androidx.preference.Preference;

import java.util.HashMap;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.base.PreferenceToolbarFragment;
import ru.quavorio.sovalite.fragments.vkweb.VKUIFragment;
import ru.quavorio.sovalite.preferences.StyleablePreferenceCategory;
import ru.quavorio.sovalite.preferences.ThemedPreference;

public class VKUIDebugFragment extends PreferenceToolbarFragment {
	private HashMap<String, String> links = populateLinks();

	private HashMap<String, String> populateLinks() {
		HashMap<String, String> map = new HashMap<>();
		map.put("VKUI Demo (static.vk.com)", "https://static.vk.com/demo/");
		map.put("VK Podcasts", "https://static.vk.com/podcasts/");
		map.put("VK Connect Test", "https://apps-demo.example/vk-apps-test/");
		map.put("Currency App (real-world example)", "https://apps-demo.example/currency/");
		return map;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.flags_prefs);
		Preference category = findPreference("category");
		category.setTitle("Applications");

		// Rows appear in HashMap iteration order, which need not match the order the links were
		// put in.
		for (String title : links.keySet()) {
			generatePrefSwitch(title);
		}
	}

	private void generatePrefSwitch(final String title) {
		ThemedPreference pref = new ThemedPreference(getPreferenceManager().getContext());

		// The URL is looked up once and captured, so it also serves as the row summary.
		final String url = links.get(title);
		pref.setTitle(title);
		pref.setSummary(url);

		pref.setOnPreferenceClickListener(preference -> {
			navigate(VKUIFragment.create(url));
			// Returning false reports the click as not handled, after navigation has already been
			// started.
			return false;
		});

		((StyleablePreferenceCategory) findPreference("category")).addPreference(pref);
	}

	@Override
	public String getTitle() {
		return "VKUI Testing";
	}
}
