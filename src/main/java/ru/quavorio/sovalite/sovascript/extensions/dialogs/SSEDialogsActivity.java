/*
 * Hosts one script dialog on a blank view and relays the answer back as a broadcast. onCreate
 * reads the type, message, list, callback id and receiver tag from the starting intent and shows
 * SSEDialogsFlexibleDialogFragment. The fragment calls onResponse, which packs the answer by type
 * and echoes the callback id, receiver tag and type so DialogsExtension can route it to the right
 * script callback, then finishes.
 */
package ru.quavorio.sovalite.sovascript.extensions.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ru.quavorio.sovalite.R;

public class SSEDialogsActivity extends AppCompatActivity implements SSEDialogsFlexibleDialogFragment.OnResponseListener {
    private String mTitle;
    private String mMessage;
    private String mCallbackId;
    private String mReceiverTag;
    private String[] mList;
    private int mDialogType;
    private boolean mDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.ssedialog_move_in, R.anim.ssedialog_move_out);
        // An empty view, since the activity only serves as a host for the dialog.
        setContentView(new View(this));
        // After recreation, e.g. a rotation, the fragment manager restores the dialog itself, so
        // the saved flag stops a second copy being shown.
        if (savedInstanceState != null)
            mDialogShowing = savedInstanceState.getBoolean("dialog_showing", false);

        mCallbackId = getIntent().getStringExtra("callback");
        mReceiverTag = getIntent().getStringExtra("receiver_tag");
        mDialogType = getIntent().getIntExtra("type", -1);
        mTitle = getIntent().getStringExtra("title");
        mMessage = getIntent().getStringExtra("message");
        mList = getIntent().getStringArrayExtra("list");

        if (!mDialogShowing) {
            // The list picker needs the item array, so it has its own factory.
            if (mDialogType == SSEDialogsFlexibleDialogFragment.TYPE_PICK_FROM_LIST) {
                SSEDialogsFlexibleDialogFragment.newInstanceWithList(mMessage, mList).show(getSupportFragmentManager(), "alert_dialog");
                mDialogShowing = true;
                return;
            }
            SSEDialogsFlexibleDialogFragment.newInstance(mDialogType, mMessage)
                    .show(getSupportFragmentManager(), "alert_dialog");
            mDialogShowing = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialog_showing", mDialogShowing);
    }

    @Override
    public void onResponse(Object response) {
        Intent responseIntent = new Intent("ru.quavorio.sovalite.action.SSEDialogResponse");
        switch (mDialogType) {
            case SSEDialogsFlexibleDialogFragment.TYPE_ALERT:
                break;
            case SSEDialogsFlexibleDialogFragment.TYPE_CONFIRM:
                // Confirm answers come from the fragment as Boolean and are unboxed here.
                responseIntent.putExtra("response", (boolean) response);
                break;
            case SSEDialogsFlexibleDialogFragment.TYPE_PROMPT:
            case SSEDialogsFlexibleDialogFragment.TYPE_PICK_FILE:
                // A null answer leaves the extra out, and the receiver then reads null.
                if (response != null)
                    responseIntent.putExtra("response", (String) response);
                break;
            case SSEDialogsFlexibleDialogFragment.TYPE_PICK_FROM_LIST:
                // The item index, with -1 for cancel.
                responseIntent.putExtra("response", (int) response);
                break;
        }
        responseIntent.putExtra("callback", mCallbackId);
        responseIntent.putExtra("receiver_tag", mReceiverTag);
        responseIntent.putExtra("type", mDialogType);
        // keep the response and receiver tag inside this app
        responseIntent.setPackage(getPackageName());
        sendBroadcast(responseIntent);
        finish();
        // Applied right after finish so the closing transition uses these animations.
        overridePendingTransition(R.anim.ssedialog_move_in, R.anim.ssedialog_move_out);
    }
}
