/*
 * Lets scripts show toasts through an interface registered under the name Toast.
 */
package ru.quavorio.sovalite.sovascript.extensions;

import android.widget.Toast;

import com.galvevan.sovascript.core.SSExtension;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.sovascript.bridge.SSEToast;

import unnamed.UiHelper;

public class ToastExtension extends SSExtension implements SSEToast {

    @Override
    public void toast(String message, boolean longLength) {
        // Toasts are shown from the main thread, so the call is posted to the main handler, using
        // SVApp.instance as the context.
        UiHelper.mainHandler.post(() -> Toast.makeText(SVApp.instance, message, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onBind() {
        super.onBind();
        provideInterface("Toast", SSEToast.class, this);
    }
}
