/*
 * Edits one privacy setting through four radio options and an exceptions entry that opens a friend
 * selector. The settings arrive as a parcelable argument; onCreate keeps that original and works
 * on a copy, and the radio and selector handlers change only the copy. onDestroy compares the copy
 * with the original and sends a SetPrivacyRequest only when the category or either owner list
 * differs. The order of the option array must match PrivacyCategory's declaration order, because a
 * clicked index becomes a category and a category's ordinal picks the option to check.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.preferences.SimpleRadioPreference;
import ru.quavorio.sovalite.view.recycler.DividerDecoration;

public class PrivacySettingsFragment extends ToolbarFragment {
	private AccountPrivacyRequest.PrivacySettings originalSettings;
	private AccountPrivacyRequest.PrivacySettings settings;
	private Preference exceptionsPreference;

	/**
	 * The settings travel under the "data" key, which onCreate reads back; without these arguments
	 * onCreate throws.
	 */
	public static PrivacySettingsFragment newInstance(AccountPrivacyRequest.PrivacySettings settings) {
		Bundle args = new Bundle();
		args.putParcelable("data", settings);
		PrivacySettingsFragment fragment = new PrivacySettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args == null)
			throw new RuntimeException("Args should not be null!");
		originalSettings = args.getParcelable("data");
		try {
			// Working on a copy keeps originalSettings unchanged for the comparison in onDestroy.
			settings = originalSettings.copy();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences_privacy_category);
		exceptionsPreference = findPreference("exceptions");
		exceptionsPreference.setOnPreferenceClickListener((o) -> openExceptions(o));
	}

	private boolean openExceptions(Preference o) {
		// Under SOME the selector edits the allowed list; under any other category it edits the
		// excluded list.
		openPrivacySelector(settings.category == AccountPrivacyRequest.PrivacyCategory.SOME ? settings.allowedOwners : settings.excludedOwners);
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lists are compared as sets through containsAll in both directions, so [1, 2] against
		// [2, 1] sends no request, and duplicates do not count either.
		if (settings.category != originalSettings.category
				|| !settings.allowedOwners.containsAll(originalSettings.allowedOwners)
				|| !originalSettings.allowedOwners.containsAll(settings.allowedOwners)
				|| !settings.excludedOwners.containsAll(originalSettings.excludedOwners)
				|| !originalSettings.excludedOwners.containsAll(settings.excludedOwners)) {
			new SetPrivacyRequest("online", settings.category.toString().toLowerCase())
					.setExcludedOwners(settings.excludedOwners)
					.setAllowedOwners(settings.allowedOwners)
					.vkMeOnly()
					.exec();
		}
	}

	private void updateExceptionsState() {
		// The exceptions entry can be selected only under SOME or ALL; under other categories its
		// title and summary are blanked and it cannot be selected.
		if (settings.category == AccountPrivacyRequest.PrivacyCategory.SOME || settings.category == AccountPrivacyRequest.PrivacyCategory.ALL) {
			exceptionsPreference.setTitle(settings.category == AccountPrivacyRequest.PrivacyCategory.SOME ? R.string.privacy_allowed : R.string.privacy_excluded);
			exceptionsPreference.setSelectable(true);
			exceptionsPreference.setSummary(settings.category == AccountPrivacyRequest.PrivacyCategory.SOME ? R.string.choose : R.string.no);
		}
		else {
			exceptionsPreference.setSelectable(false);
			exceptionsPreference.setTitle("");
			exceptionsPreference.setSummary("");
		}
	}

	private void openPrivacySelector(List<Integer> initialSelection) {
		Bundle b = new Bundle();
		// The cast succeeds only if the list passed in is an ArrayList at runtime.
		b.putIntegerArrayList("ids", (ArrayList<Integer>) initialSelection);
		b.putBoolean("selectable_multi", true);
		b.putInt("user_id", AccountManager.getCurrentId());
		// Request code 6013 links the selector's result to the check in onActivityResult.
		FragmentWrapperActivity.start(getActivity(), FriendSelectorScreen.class, b, 6013);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 6013 && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<Integer> newData = data.getIntegerArrayListExtra("ids");
			// The returned ids replace the list for the current category; under other categories
			// the result is dropped.
			switch (settings.category) {
				case SOME:
					settings.allowedOwners = newData;
					break;
				case ALL:
					settings.excludedOwners = newData;
					break;
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new DividerDecoration() {
			@Override
			protected boolean shouldSkip(int position) {
				// Skips the divider after the last row.
				return position == getListView().getAdapter().getItemCount() - 1;
			}
		});
		Preference[] options = new Preference[]{
				findPreference("privacy_all"),
				findPreference("privacy_friends"),
				findPreference("privacy_some"),
				findPreference("privacy_only_me")
		};
		for (int i = 0; i < options.length; i++) {
			// Copying i into a local gives each lambda its own index.
			int idx = i;
			options[i].setOnPreferenceClickListener((o) -> onPrivacyOptionSelected(options, idx, o));
		}
		((SimpleRadioPreference) options[originalSettings.category.ordinal()]).setChecked(true);
		updateExceptionsState();
	}

	private boolean onPrivacyOptionSelected(Preference[] options, int idx, Preference o) {
		// The other options are unchecked by hand so that the four behave as one radio group.
		for (int i = 0; i < options.length; i++)
			if (i != idx)
				((SimpleRadioPreference) options[i]).setChecked(false);
		settings.category = AccountPrivacyRequest.PrivacyCategory.values()[idx];
		switch (settings.category) {
			case ALL:
				settings.allowedOwners.clear();
				break;
			// SOME opens the selector and then falls through into ONLY_ME, so it also clears
			// excludedOwners; ALL clears only allowedOwners.
			case SOME:
				openPrivacySelector(settings.allowedOwners);
			case ONLY_ME:
				settings.excludedOwners.clear();
				break;
			case FRIENDS_AND_CONTACTS:
				settings.excludedOwners.clear();
				settings.allowedOwners.clear();
				break;
		}
		updateExceptionsState();
		return true;
	}

	@Override
	public int getTitleResId() {
		return R.string.privacy_online;
	}
}
