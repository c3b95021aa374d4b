/*
 * Contract for attachments that inflate a view once and later rebind it, with generic binding
 * allowed by default.
 */
package ru.quavorio.sovalite.attachments;

import android.view.View;
import android.view.ViewGroup;

public interface RecyclableAttachment {
    View createView(ViewGroup parent, boolean isOutgoing, boolean isChat);
    void bind(View v, boolean isOutgoing);

    default boolean isGenericBindAllowed() {
        return true;
    }
}
