/*
 * Base for one tab of an attachment picker. Subclasses supply the title, icon and view, and may
 * override the permissions, the show and reset hooks, state restore and full-screen mode.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public abstract class PickerTab {
    public abstract int getTitleRes();

    public abstract int getIconRes();

    public String[] getPermissions() {
        return new String[0];
    }

    public void onShow() { }

    public void onReset() { }

    public abstract View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog);
    public void restoreState(Bundle from) { }

    public boolean isFullScreen(){
        return false;
    }
}
