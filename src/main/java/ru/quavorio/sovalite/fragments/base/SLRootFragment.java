/*
 * Contract for top-level fragments that can scroll to the top, titled with the app name by
 * default.
 */
package ru.quavorio.sovalite.fragments.base;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public interface SLRootFragment {
	boolean scrollToTop();
	default CharSequence getTitle() {
		return SVApp.instance.getString(R.string.app_name);
	}
}
