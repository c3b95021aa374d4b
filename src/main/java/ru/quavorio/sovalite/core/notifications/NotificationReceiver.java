/*
 * Handles the two actions a message notification can broadcast back to the app: an inline reply,
 * which is sent to the peer named in the intent extras, and a mark-as-read for that peer. Intents
 * without an action, or addressed to another package, are dropped first. In both paths the peer's
 * notification is cancelled through SVApp.eventHandler only after the server request succeeds.
 */
package ru.quavorio.sovalite.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import java.util.Collections;
import java.util.Objects;
import java.util.Random;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;

import unnamed.Logger;
import unnamed.MarkAsRead;
import unnamed.SendMessageRequest;
import unnamed.UiHelper;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * One generator shared by every broadcast, giving the random int passed to each reply's
     * SendMessageRequest.
     */
    private static final Random random = new Random();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action can match neither branch, and the equals calls below need a
        // non-null action.
        if (intent.getAction() == null) return;
        // Only intents whose explicit package is this app's are handled; an implicit intent has a
        // null package and fails the check.
        if (!Objects.equals(intent.getPackage(), SVApp.instance.getPackageName())) return;
        if (intent.getAction().equals("ru.quavorio.sovalite.action.REPLY_TO_MESSAGE")) {
            // RemoteInput.getResultsFromIntent returns null when the intent carries no
            // inline-reply results, and then nothing is sent.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput == null) return;
            CharSequence reply;
            try {
                reply = remoteInput.getCharSequence("key_text_reply");
                if (reply == null) return;
                String text = reply.toString();
                Logger.log("sovalite-reply", "We got reply: " + text);
                // Missing extras read as 0; a zero peer id stops the send, while a zero messageId
                // is passed on unchanged.
                int peerId = intent.getIntExtra("reply_peerID", 0);
                int messageId = intent.getIntExtra("reply_messageID", 0);
                if (peerId != 0) {
                    SendMessageRequest request = new SendMessageRequest(peerId, text, Collections.emptyList(),
                            Collections.emptyList(), messageId, random.nextInt(), 0);
                    // On success the peer's notification is cancelled; on failure the error toast
                    // is posted through UiHelper.mainHandler instead of being shown from the
                    // callback's thread.
                    request.exec(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleReply((Integer) result);
                        }

                        public void handleReply(Integer result) {
                            SVApp.eventHandler.cancelNotification(peerId);
                        }

                        @Override
                        public void onFailed(Exception e) {
                            UiHelper.mainHandler.post(() -> showError());
                        }

                        private void showError() {
                            Toast.makeText(SVApp.instance, R.string.message_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while reading the reply or starting the request is printed, and
                // the broadcast ends without sending.
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("ru.quavorio.sovalite.action.READ_MESSAGE")) {
            // As with replies, missing extras read as 0, and a zero peer id means nothing is
            // marked read.
            int peerId = intent.getIntExtra("read_peer", 0);
            int messageId = intent.getIntExtra("read_to_mid", 0);
            Logger.log("sovalite-notif", "Reading: " + peerId + "/" + messageId);
            if (peerId != 0) {
                MarkAsRead read = new MarkAsRead(peerId, messageId, 0);
                read.exec(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleRead((Void) result);
                    }

                    public void handleRead(Void result) {
                        Logger.log("sovalite-notif", "Done reading message");
                        // The notification is cancelled only once the server confirms the read; on
                        // failure it stays and the error is only printed.
                        SVApp.eventHandler.cancelNotification(peerId);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }
}
