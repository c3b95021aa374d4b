/*
 * Base for controllers that build a view for a ThemeAwareHost and serve as lifecycle owner and
 * ViewModel store owner. attach stores the host and casts its context to an Activity, so
 * getHostActivity returns null until attach is called. create takes the lifecycle to started,
 * resume to resumed, and destroy through stopped to destroyed, dropping the view and, outside
 * configuration changes, clearing the ViewModels.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

public abstract class ViewController implements androidx.lifecycle.ViewModelStoreOwner, androidx.lifecycle.LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    protected View view;
    private androidx.lifecycle.ViewModelStore viewModelStore;
    private ThemeAwareHost parent;
    private Activity hostActivity;

    public Activity getHostActivity() {
        return hostActivity;
    }

    public View getView() {
        return view;
    }

    public abstract View createView(ViewGroup parent);

    public void onVisibilityChanged(int visibility) {
    }

    protected boolean shouldDestroyView() {
        return true;
    }

    public void onHidden() {
    }

    public final void attach(ThemeAwareHost parent) {
        this.parent = parent;
        // Throws ClassCastException when the host's context is not an Activity.
        hostActivity = (Activity) parent.getContext();
    }

    public void setView(View view) {
        this.view = view;
    }

    public void create() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    /**
     * Subclasses override this to pick a transformer per controller; getTransformer delegates
     * here.
     */
    public Transformer createTransformer(ViewController controller) {
        return ThemeAwareHost.getDefaultTransformer();
    }

    public Transformer getTransformer(ViewController controller) {
        return this.createTransformer(controller);
    }

    public EdgeProvider getTouchTransformer(ViewController controller) {
        return ThemeAwareHost.getDefaultTouchTransformer();
    }

    public void resume() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void destroy() {
        // The view reference is kept only when a subclass returns false from shouldDestroyView.
        if(shouldDestroyView())
            view = null;
        Activity activity = getHostActivity();
        // ViewModels survive a configuration change and are cleared on any other destroy; with no
        // host activity they are cleared.
        boolean configChange = activity != null && activity.isChangingConfigurations();
        if (viewModelStore != null && !configChange) {
            viewModelStore.clear();
        }
        // ON_STOP is sent before ON_DESTROY, so observers see the stopped state before
        // destruction.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }
}
