/*
 * Colours text with the app's resolved contrast colour and carries a user id with the span.
 */
package ru.quavorio.sovalite.view.span;

import android.os.Parcel;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class PingSpan extends ForegroundColorSpan {

    /**
     * Only the int constructor sets this; the Parcel constructor leaves it at 0.
     */
    public int userId;

    public PingSpan(int userId) {
        super(SVApp.resolveColor(R.attr.contrastColor));
        this.userId = userId;
    }

    public PingSpan(@NonNull Parcel src) {
        super(src);
    }
}
