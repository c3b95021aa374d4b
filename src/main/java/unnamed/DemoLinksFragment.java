/*
 * Shows a preference screen listing four fixed web-app demo links and opens the chosen one in a
 * VkWebAppFragment. The demos map is filled when the fragment is constructed, before
 * onCreatePreferences runs. That method loads the preference resource, renames its "category"
 * group and adds one preference per map entry. Each preference shows the title and URL and
 * captures its URL for the click handler.
 */
package unnamed;

import android.os.Bundle;

import androidx.preference.Preference;

import java.util.HashMap;

import ru.quavorio.sovalite.preferences.StyleablePreferenceCategory;
import ru.quavorio.sovalite.preferences.ThemedPreference;

public class DemoLinksFragment extends ToolbarFragment {
	private HashMap<String, String> demos = getContentView();

	private HashMap<String, String> getContentView() {
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("VKUI Demo (static.vk.com)", "https://static.vk.com/demo/");
		hashMap.put("VK Podcasts", "https://static.vk.com/podcasts/");
		hashMap.put("VK Connect Test", "https://apps-dev.example/vk-apps-test/");
		hashMap.put("Currency App (real-world example)", "https://apps-dev.example/currency/");
		return hashMap;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(2132082695);
		findPreference("category").setTitle("Applications");

		// HashMap does not keep insertion order, so the demos may appear in a different order than
		// they are put into the map.
		for (String title : demos.keySet()) {
			addDemoPreference(title);
		}
	}

	private void addDemoPreference(String title) {
		ThemedPreference preference = new ThemedPreference(getPreferenceManager().getContext());
		String url = demos.get(title);
		preference.setTitle(title);
		preference.setSummary(url);
		preference.setOnPreferenceClickListener(clicked -> onDemoClicked(url, clicked));

		// The "category" preference must be a StyleablePreferenceCategory, or this cast throws.
		StyleablePreferenceCategory category = (StyleablePreferenceCategory) findPreference("category");
		category.addPreference(preference);
	}

	private boolean onDemoClicked(String url, Preference preference) {
		VkWebAppFragment fragment = VkWebAppFragment.newInstanceForUrl(url);
		openFragment(fragment);
		// Returning false reports the click as not consumed, so default preference handling still
		// runs after the fragment opens.
		return false;
	}

	@Override
	public String getTitle() {
		return "VKUI Testing";
	}
}
