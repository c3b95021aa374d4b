/*
 * Forwards a camera auto-focus result, as the message's object, to the registered Handler as a
 * message delayed by 1.5 seconds.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusNotifier implements Camera.AutoFocusCallback {
    private static final String TAG = "ia";

    private Handler handler;
    private int messageWhat;

    AutoFocusNotifier() { }

    void setHandler(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onAutoFocus(boolean success, android.hardware.Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, success);
            handler.sendMessageDelayed(message, 1500L);
            // Clearing the handler makes each setHandler call yield at most one message; later
            // callbacks only log.
            handler = null;
        } else {
            Log.v(TAG, "Got auto-focus callback, but no handler for it");
        }
    }
}
