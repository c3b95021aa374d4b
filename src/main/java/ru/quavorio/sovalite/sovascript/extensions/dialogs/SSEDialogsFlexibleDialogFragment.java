/*
 * Builds the dialog for each script request type and reports the user's answer to its host through
 * OnResponseListener. The factories store type, message and, for list picks, the items in the
 * arguments bundle so they survive recreation; onCreate reads them back and makes the dialog
 * non-cancellable. Answers are null for alert, Boolean for confirm, String or null for prompt and
 * file pick, and an index or -1 for list picks. The file pick keeps the dialog open while the
 * system picker runs and answers from onActivityResult.
 */
package ru.quavorio.sovalite.sovascript.extensions.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.quavorio.sovalite.R;

public class SSEDialogsFlexibleDialogFragment extends DialogFragment {
    /**
     * Must match DialogsExtension's values, since the type number travels through intents
     * unchanged.
     */
    static final int TYPE_ALERT = 0;
    static final int TYPE_CONFIRM = 1;
    static final int TYPE_PROMPT = 2;
    static final int TYPE_PICK_FILE = 3;
    static final int TYPE_PICK_FROM_LIST = 4;

    private static final String ARG_TYPE = "type";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_LIST = "list";

    /**
     * Identifies the document picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_FILE = 322;

    private int mType;
    private String mMessage;
    private String[] mList;

    interface OnResponseListener {
        void onResponse(Object response);
    }

    public static SSEDialogsFlexibleDialogFragment newInstance(int type, String message) {
        SSEDialogsFlexibleDialogFragment fragment = new SSEDialogsFlexibleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static SSEDialogsFlexibleDialogFragment newInstanceWithList(String message, String[] list) {
        SSEDialogsFlexibleDialogFragment fragment = new SSEDialogsFlexibleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, TYPE_PICK_FROM_LIST);
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_LIST, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are set only by the two factories; a fragment created another way has none and
        // fails here.
        mType = args.getInt(ARG_TYPE, -1);
        mMessage = args.getString(ARG_MESSAGE);
        mList = args.getStringArray(ARG_LIST);
        // Back press and outside touches cannot close it, so it ends through its buttons, items or
        // the picker result.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Every case but the list picker keeps the app name as title.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme).setTitle(R.string.app_name);
        switch (mType) {
            case TYPE_ALERT:
                builder
                        .setMessage(mMessage)
                        .setPositiveButton(R.string.ok, (dialog, which) -> deliverResponse(null));
                break;
            case TYPE_PROMPT: {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_input, null);
                ((EditText) v.findViewById(R.id.layout_input_edittext)).setHint(mMessage);
                builder
                        .setView(v)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Looked up from the shown dialog at click time to read what the user
                            // typed.
                            EditText editText = getDialog().findViewById(R.id.layout_input_edittext);
                            deliverResponse(editText.getText().toString());
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> deliverResponse(null));
                break;
            }
            case TYPE_CONFIRM:
                builder
                        .setMessage(mMessage)
                        .setPositiveButton(R.string.ok, (dialog, which) -> deliverResponse(true))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> deliverResponse(false));
                break;
            case TYPE_PICK_FILE: {
                builder
                        .setMessage(getString(R.string.sse_dialog_pick_file_description, mMessage))
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> deliverResponse(null));

                AlertDialog dialog = builder.create();
                // the positive button opens the picker instead of closing the dialog
                dialog.setOnShowListener(dialogInterface -> {
                    // Buttons exist only once the dialog is shown, hence the show listener.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(view -> pickFile());
                });
                return dialog;
            }
            case TYPE_PICK_FROM_LIST:
                // AlertDialog cannot show a message and items together, so the message is moved
                // into the title.
                builder
                        .setTitle(getString(R.string.app_name) + ": " + mMessage)
                        .setItems(mList, ((dialog, which) -> deliverResponse(which)))
                        .setNegativeButton(R.string.cancel, ((dialog, which) -> deliverResponse(-1)));
                break;
            default:
                // Reached for -1 from a missing type or for any unknown value.
                throw new IllegalArgumentException("Unknown type");
        }
        return builder.create();
    }

    private void deliverResponse(Object response) {
        // A child fragment reports to its parent, otherwise to the activity; either must implement
        // OnResponseListener or the cast throws ClassCastException.
        if (getParentFragment() != null) {
            ((OnResponseListener) getParentFragment()).onResponse(response);
        } else {
            ((OnResponseListener) getActivity()).onResponse(response);
        }
        dismiss();
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any MIME type may be picked.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_FILE) {
            // Closing the picker without a result answers the script with null, the same as
            // Cancel.
            if (resultCode != Activity.RESULT_OK) {
                deliverResponse(null);
                return;
            }

            Uri uri = data.getData();
            // A persistable read permission keeps the URI readable after this activity finishes
            // and across restarts.
            getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            deliverResponse(uri.toString());
        }
    }

    private String getContentTypeFromUri(Uri uri) {
        Cursor cursor = getContext().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        if (cursor == null)
            return null;
        if (!cursor.moveToFirst())
            return null;
        int index = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (index == -1)
            return null;
        String result = cursor.getString(index);
        cursor.close();
        return result;
    }
}
