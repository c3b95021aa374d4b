/*
 * Contract for making an attachment's view once and filling it with data on each bind.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public interface AttachmentRenderer {

    View createView(ViewGroup parent, boolean big, boolean center);

    void bindView(AttachmentHolder holder, boolean self, View view);

    default boolean isFullWidth() {
        return true;
    }
}
