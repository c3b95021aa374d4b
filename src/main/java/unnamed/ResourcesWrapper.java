package unnamed;

import android.content.res.Resources;

/**
 * The resources of the application and of the main activity: the same resource implementation
 * (assets, configuration, caches) as the ones it wraps.
 */
public class ResourcesWrapper extends Resources {
	public ResourcesWrapper(Resources base) {
		super(base.getClassLoader());
		setImpl(base.getImpl());
	}
}
