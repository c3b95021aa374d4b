/*
 * Shows a short toast for the success or failure of a data update. Each toast is posted through a
 * handler, so it appears on the handler's thread rather than on the thread that calls the
 * callback.
 */
package ru.quavorio.sovalite.fragments;

import android.os.Handler;
import android.widget.Toast;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;

class AboutUpdateCallback implements DataSync.UpdateCallback {
    final AboutFragment aboutFragment;
    final Handler handler;

    AboutUpdateCallback(AboutFragment inner, Handler hn) {
        aboutFragment = inner;
        handler = hn;
    }

    @Override
    public void onSuccess() {
        // The application context is used for the toast, so it does not depend on the fragment
        // still being attached.
        handler.post(() -> Toast.makeText(SVApp.instance, R.string.update_success, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onError(Exception e) {
        handler.post(() -> Toast.makeText(SVApp.instance, R.string.update_error, Toast.LENGTH_SHORT).show());
    }
}
