/*
 * Shows a confirmation sheet for deleting one or more chat messages, built from a group id, a
 * flag, an admin id list and the messages. When the view is created, isDeleteForAllAvailable
 * decides whether the "delete for everyone" checkbox row is shown at all. Pressing delete collects
 * the message ids and does one of two things. If the flag is set, it tells every long-poll
 * listener about each id and closes the sheet. Otherwise it sends a MessagesDelete request and
 * closes the sheet only after that request succeeds.
 */
package ru.quavorio.sovalite.im.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Arrays;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesDelete;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class DeleteMessageBottomSheet extends BottomSheetDialogFragment {
    private List<Message> msgs;
    private List<Integer> admins;
    private int groupId;
    private boolean undeleted;
    private AppCompatCheckBox cb;

    public DeleteMessageBottomSheet() {}

    @SuppressLint("ValidFragment")
    public DeleteMessageBottomSheet(int groupId, boolean undeleted, List<Integer> admins, Message... msgs) {
        // The varargs array is wrapped by Arrays.asList, so the stored list is fixed-size and
        // backed by that array.
        this(groupId, undeleted, admins, Arrays.asList(msgs));
    }
    @SuppressLint("ValidFragment")
    public DeleteMessageBottomSheet(int groupId, boolean undeleted, List<Integer> admins, List<Message> msgs) {

        this.msgs = msgs;
        this.groupId = groupId;
        this.undeleted = undeleted;
        this.admins = admins;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ThemeEngine.initTheme(context);
    }

    /**
     * Returns true only if every message passes all checks, so an empty list yields true. The
     * sender must be the acting identity, or the acting identity must be an admin while the sender
     * is not. The message must be under 86400 seconds old and not already deleted. It must also
     * not be in the chat whose peer is the account itself when groupId is 0 and fromImportant is
     * false.
     */
    public static boolean isDeleteForAllAvailable(List<Message> msgs, List<Integer> admins, int groupId, boolean fromImportant) {
        int currentId;
        // An ImCache.groupId of 0 means the code acts as the logged-in account; otherwise it acts
        // as that group's id.
        if (ImCache.groupId == 0) {
            currentId = AccountsManager.getCurrentId();
        } else {
            currentId = ImCache.groupId;
        }
        for (Message m : msgs) {
            if ((admins.contains(currentId) && !admins.contains(m.fromId)) || currentId == m.fromId) {
                // Both sides are in seconds, so a message dated 90000 seconds ago fails, since
                // 90000 is not below 86400.
                if (!(System.currentTimeMillis() / 1000 - m.date < 60 * 60 * 24)) {
                    return false;
                }
            } else {
                return false;
            }
            // This check uses the account id directly, not currentId, so it applies even while
            // acting as a group.
            if (AccountsManager.getCurrentId() == m.peerId && groupId == 0 && !fromImportant) {
                return false;
            }
            if (m.deleted) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A sheet restored by the system has no messages, as only the message constructors set them.
        if (msgs == null) {
            dismiss();
            return null;
        }
        boolean deleteForAll = isDeleteForAllAvailable(msgs, admins, groupId, false);
        LayoutInflater inflaterT = LayoutInflater.from(SVApp.instance);
        View v = inflaterT.inflate(R.layout.delete_message, container, false);
        Button bCancel = v.findViewById(R.id.btn_cancel);
        Button bDelete = v.findViewById(R.id.btn_delete);
        TextView textView = v.findViewById(R.id.tv_delete_title);
        // The title string is formatted with the message count, for example 3 for three selected
        // messages.
        textView.setText(getResources().getString(R.string.delete_messages, msgs.size()));
        RelativeLayout rl = v.findViewById(R.id.selectable);
        cb = v.findViewById(R.id.checkBox);
        Handler ui = ViewUtils.uiHandler;
        rl.setOnClickListener(view -> cb.setChecked(!cb.isChecked()));
        rl.setVisibility(deleteForAll ? View.VISIBLE : View.GONE);
        bDelete.setOnClickListener(view -> {
            // deleteForAll was fixed when the view was built, so a checked box has no effect when
            // the row is hidden.
            boolean deleteAll = deleteForAll && cb.isChecked();
            Integer[] ids = new Integer[msgs.size()];
            for (int i = 0; i < msgs.size(); i++) {
                ids[i] = msgs.get(i).id;
            }
            // This branch makes no request; listeners get each id with groupId, and the listener
            // reference is closed only after every id has been delivered.
            if (undeleted) {
                SVApp.LPReference ref = SVApp.getLPListeners();
                for (int id : ids) {
                    for (LongPoll.LongPollListener lpl : ref.listeners) {
                        lpl.onMessageDeleted(id, groupId);
                    }
                }
                ref.close();
                ui.post(this::dismiss);
            } else {
                // On failure the error is only printed and the sheet stays open, so the user can
                // retry or cancel.
                new MessagesDelete(deleteAll, groupId, ids).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        ui.post(() -> dismiss());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        bCancel.setOnClickListener(view -> {
            dismiss();
        });
        return v;
    }
}
