/*
 * Shows script dialogs in a separate activity and returns the answers to the script
 * asynchronously. Each dialog call posts to the main thread to start SSEDialogsActivity with the
 * type, message, callback id and this instance's receiver tag; the activity later broadcasts a
 * response intent carrying the same fields back. The receiver, registered in onBind and
 * unregistered in onUnbind, drops any broadcast whose tag is not its own, then evaluates a call to
 * the matching entry of sseDialogsCallbacksMap on the script thread.
 */
package ru.quavorio.sovalite.sovascript.extensions.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.util.SSUtils;

import java.util.UUID;

import ru.quavorio.sovalite.sovascript.bridge.SSEDialogs;

public class DialogsExtension extends SSExtension implements SSEDialogs {
    private static final String TAG = "SSEDialogs";
    /**
     * Activities are started on the main thread, so dialog requests coming from the script are
     * posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Random per instance, so responses meant for other bound instances are ignored.
     */
    private String mReceiverTag = UUID.randomUUID().toString();
    private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mReceiverTag.equals(intent.getStringExtra("receiver_tag")))
                return;

            String callback = intent.getStringExtra("callback");
            // A missing type reads as -1, matches no case and is dropped.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                // Alerts send nothing back to the script.
                case TYPE_ALERT:
                    break;
                case TYPE_CONFIRM: {
                    boolean result = intent.getBooleanExtra("response", false);
                    // The boolean becomes a JS true or false literal.
                    runOnScriptThread(() -> evaluate("sseDialogsCallbacksMap[\"" + callback + "\"](" + String.valueOf(result) + ");"));
                    break;
                }
                case TYPE_PROMPT:
                case TYPE_PICK_FILE: {
                    String result = intent.getStringExtra("response");
                    // Text is escaped and quoted before being placed in the JS call; a null
                    // answer, from cancel, becomes the JS literal null, e.g.
                    // sseDialogsCallbacksMap["id"](null);
                    if (result != null)
                        runOnScriptThread(() -> evaluate("sseDialogsCallbacksMap[\"" + callback + "\"](\"" + SSUtils.escapeStringForJs(result) + "\");"));
                    else
                        runOnScriptThread(() -> evaluate("sseDialogsCallbacksMap[\"" + callback + "\"](" + null + ");"));
                    break;
                }
                case TYPE_PICK_FROM_LIST: {
                    // The chosen index, or -1 on cancel or when the extra is missing.
                    int result = intent.getIntExtra("response", -1);
                    runOnScriptThread(() -> evaluate("sseDialogsCallbacksMap[\"" + callback + "\"](" + result + ");"));
                    break;
                }
            }
        }
    };

    /**
     * These values must match SSEDialogsFlexibleDialogFragment's, because the activity echoes the
     * type number back unchanged.
     */
    private static final int TYPE_ALERT = 0;
    private static final int TYPE_CONFIRM = 1;
    private static final int TYPE_PROMPT = 2;
    private static final int TYPE_PICK_FILE = 3;
    private static final int TYPE_PICK_FROM_LIST = 4;

    @Override
    public void onBind() {
        super.onBind();
        // Not exported, so only broadcasts from this app reach the receiver; the activity sets its
        // own package on the response so it still arrives.
        getContext().registerReceiver(mResponseReceiver, new IntentFilter("ru.quavorio.sovalite.action.SSEDialogResponse"), Context.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "registered receiver");
        provideInterface("SSEDialogs", SSEDialogs.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_dialogs.js"));
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        // Must pair with the registration in onBind; unregistering a receiver that is not
        // registered throws.
        getContext().unregisterReceiver(mResponseReceiver);
        Log.d(TAG, "unregistered receiver");
    }

    @Override
    public void alert(String message) {
        // Alerts pass an empty callback id because no answer is returned.
        startDialogActivity(TYPE_ALERT, "", message, null);
    }

    @Override
    public void confirm(String message, String callbackId) {
        startDialogActivity(TYPE_CONFIRM, callbackId, message, null);
    }

    @Override
    public void prompt(String message, String callbackId) {
        startDialogActivity(TYPE_PROMPT, callbackId, message, null);
    }

    @Override
    public void pickFile(String message, String callbackId) {
        startDialogActivity(TYPE_PICK_FILE, callbackId, message, null);
    }

    @Override
    public void pickFromList(String message, String[] list, String callbackId) {
        startDialogActivity(TYPE_PICK_FROM_LIST, callbackId, message, list);
    }

    private void startDialogActivity(int type, String callbackId, String message, String[] listIfNecessary) {
        mHandler.post(() -> {
            Intent startIntent = new Intent(getContext(), SSEDialogsActivity.class);
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("title", "SovaScript asks");
            startIntent.putExtra("message", message);
            startIntent.putExtra("type", type);
            startIntent.putExtra("callback", callbackId);
            startIntent.putExtra("receiver_tag", mReceiverTag);
            // Null for every type except the list picker.
            startIntent.putExtra("list", listIfNecessary);
            getContext().startActivity(startIntent);
        });
    }
}
