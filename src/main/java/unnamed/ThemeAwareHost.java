package unnamed;

import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * A view that keeps views outside its own tree (getDestroyedViews), so a theme change reaches them
 * too; its static part sets up the theme engine for the application.
 */
public interface ThemeAwareHost {
	Context getContext();

	List<View> getDestroyedViews();

	/**
	 * Starts the theme engine: the inflater that records theme bindings, and the saved themes.
	 */
	static void init(Application app) {
		ThemeInflater.init(app);
	}

	static Context getAppContext() {
		return ThemeInflater.getContext();
	}

	static Transformer getDefaultTransformer() {
		return Transformer.SLIDE;
	}

	static EdgeProvider getDefaultTouchTransformer() {
		return EdgeProvider.DEFAULT_EDGES;
	}
}
