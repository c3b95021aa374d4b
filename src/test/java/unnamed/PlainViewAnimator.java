package unnamed;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * For every test (robolectric.properties): Robolectric's ShadowViewAnimator keeps the shown child apart from the real
 * field that ViewSwitcher.getNextView reads, so from the second tab switch on MainActivity2 put the new tab's pages
 * into the shown layout and showed the other one. With this the real ViewAnimator runs, as on a device.
 */
@Implements(ViewAnimator.class)
public class PlainViewAnimator extends ShadowViewGroup {
}
