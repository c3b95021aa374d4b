/*
 * Subclasses the AndroidX ShareActionProvider without adding behaviour, only passing the context
 * to its constructor.
 */
package ru.quavorio.sovalite.share;

import android.content.Context;

import androidx.appcompat.widget.ShareActionProvider;

public class LogsShareActionProvider extends ShareActionProvider {

    public LogsShareActionProvider(Context context) {
        super(context);
    }
}
