package ru.quavorio.sovalite.writebar;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * One page of the attachment picker. createView builds its content, and getIcon and getTitle
 * return resource ids.
 */
public abstract class AttachTab {
    public abstract View createView(ViewGroup parent, AttachmentCallback callback, DialogFragment fragment);
    public abstract int getIcon();
    public abstract int getTitle();

    /**
     * Requests the tab's content; does nothing by default.
     */
    public void onLoad() {}

    /**
     * Parse tab arguments
     */
    public void parseArgs(Bundle args) {};

    /**
     * Check if this tab requires any permissions
     * @return true if this tab requires any permissions
     */
    public boolean requiresPermissions() {
        return false;
    }

    /**
     * Returns the array of required permissions
     * @return array with permissions
     */
    public String[] getRequiredPermissions() {
        return new String[0];
    }

    /**
     * Called when permissions needed by this tab are granted
     */
    public void onPermissionsGranted() {

    }
}
