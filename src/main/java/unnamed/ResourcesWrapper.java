package unnamed;

import android.content.res.Resources;

/**
 * The resources of the application and of the main activity, over the same assets and
 * configuration as the ones it wraps.
 */
public class ResourcesWrapper extends Resources {
	public ResourcesWrapper(Resources base) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
	}
}
