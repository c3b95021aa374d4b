/*
 * Receives FCM pushes, drops those from an unexpected sender or while the master notification
 * setting is off, and routes the rest by the "type" field. Message, chat and channel pushes fetch
 * the message by id, store it in ImCache and hand it to SVApp.eventHandler.onNewMessage; call
 * pushes go to CallManager; other types go to a PushNotificationBuilder from the static table.
 * Message, chat, channel and call pushes are ignored once LongPollManager reports the poll has
 * started. The class also creates the Android O notification channel groups and re-registers the
 * push token when FCM issues a new one.
 */
package ru.quavorio.sovalite.core.pushes;

import android.annotation.TargetApi;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.voip.CallManager;

import unnamed.AccountManager;
import unnamed.Logger;
import unnamed.CommentNotification;
import unnamed.ForwardedMessageEvent;
import unnamed.FriendAcceptedNotification;
import unnamed.FriendRequestNotification;
import unnamed.GenericNotification;
import unnamed.GetMessagesByIdRequest;
import unnamed.ImCache;
import unnamed.LikeNotification;
import unnamed.LongPollManager;
import unnamed.Message2;
import unnamed.MentionNotification;
import unnamed.MissedCallNotification;
import unnamed.PostNotification;
import unnamed.PushNotificationBuilder;

public class FirebasePushService extends FirebaseMessagingService {
    /**
     * One shared builder per push type, filled once by the static block. The types handled by the
     * switch ("msg", "group_channel", "chat", "call") are not in the table; a type found in
     * neither place is only logged.
     */
    private static final Map<String, PushNotificationBuilder> handlers = new HashMap<>();

    static {
        handlers.put("friend", new FriendRequestNotification());
        handlers.put("chat_mention", new MentionNotification());
        handlers.put("comment", new CommentNotification());
        handlers.put("unifylike", new LikeNotification());
        handlers.put("unifyfriend_accepted", new FriendAcceptedNotification());
        handlers.put("show_message", new GenericNotification());
        handlers.put("missed_call", new MissedCallNotification());
        handlers.put("post", new PostNotification());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String senderId = message.getFrom();
        // Pushes with no sender, or any sender other than the configured id, are dropped before
        // the payload is read.
        if (senderId == null || !senderId.equals("YOUR_FCM_SENDER_ID"))
            return;
        // With the master notification setting off, every push is ignored.
        if (!AppSettings.isNotificationsMaster()) return;
        Map<String, String> data = message.getData();
        String type = data.get("type");
        // If "type" is absent, the switch on a null String throws NullPointerException, which the
        // catch below logs.
        assert type != null;
        try {
            switch (type) {
                case "msg":
                    handleMessageEvent(data);
                    break;
                case "group_channel":
                    handleChatEvent(data, true);
                    break;
                case "chat":
                    handleChatEvent(data, false);
                    break;
                case "call":
                    handleCall(data);
                    break;
                default:
                    // The default branch builds the notification for every remaining type from the
                    // table entry's showNotification.
                    if (handlers.containsKey(type))
                        handlers.get(type).showNotification(data);
                    else
                        Logger.log("sova-fcm", "Unknown FCM event: " + type + "; " + data);
            }
        } catch (Exception ex) {
            // Exceptions from any handler, such as JSON or number parsing errors, end here, so one
            // malformed push is logged and does not leave the service.
            Logger.log("sova-fcm", "An error occurred while trying to process a fcm event");
            ex.printStackTrace();
        }
    }

    private void handleCall(Map<String, String> data) throws JSONException {
        // Call pushes are skipped while the long poll has started, and are forwarded only while
        // the call engine is loaded. The nested "message" object goes on as a JSON string.
        if (LongPollManager.hasPollStarted()) return;
        // The "context" value is a JSON string; if it does not parse, the JSONException goes up to
        // onMessageReceived.
        JSONObject context = new JSONObject(data.get("context"));
        if (CallManager.getInstance().isRunning())
            CallManager.getInstance().handleCallEvent(context.getJSONObject("message").toString());
    }

    public static void createNotificationChannels() {
        // Channel groups exist only from API 26 (O), so on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelGroup("slng_music", R.string.notif_channel_group_music);
            createChannelGroup("slng_msg", R.string.notif_channel_group_messages);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannelGroup(String groupName, int nameResourceId) {
        // The group's visible label is read from the string resource each time this runs.
        SVApp.instance.getSystemService(NotificationManager.class).createNotificationChannelGroup(new
                NotificationChannelGroup(groupName, SVApp.instance.getResources().getString(nameResourceId)));
    }

    private void handleMessageEvent(Map<String, String> data) {
        if (LongPollManager.hasPollStarted()) return;
        // The message id is the third "_"-separated piece of "id", e.g. "a_b_123" gives 123; fewer
        // pieces or a non-number throw, and onMessageReceived logs it.
        GetMessagesByIdRequest request = new GetMessagesByIdRequest(0, Integer.parseInt(data.get("id").split("_")[2]));
        request.exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                handleMessages((List<Message2>) result);
            }

            public void handleMessages(List<Message2> result) {
                // Only the first returned message is used.
                Message2 message = result.get(0);
                ImCache.saveMessage(message);
                ForwardedMessageEvent event = new ForwardedMessageEvent();
                event.message = message;
                // Here the message is saved and the event is dispatched at once, and a copy of the
                // event is passed on.
                SVApp.eventHandler.onNewMessage(event.copy());
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void handleChatEvent(Map<String, String> data, boolean isChannel) {
        if (LongPollManager.hasPollStarted()) return;
        Logger.log("sova-fcm", "Trying to notify message " + data.toString());
        final Message2 message = new Message2();
        try {
            // The message id comes from "msg_id" in the JSON "context"; a parse failure is printed
            // here rather than reaching onMessageReceived.
            JSONObject context = new JSONObject(data.get("context"));
            GetMessagesByIdRequest request = new GetMessagesByIdRequest(0, context.getInt("msg_id"));
            request.exec(new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleMessages((List<Message2>) result);
                }

                public void handleMessages(List<Message2> result) {
                    Message2 message = result.get(0);
                    // Unlike handleMessageEvent, the event is dispatched from the callback passed
                    // to ImCache.saveMessageThen, after the save step.
                    ImCache.saveMessageThen(message, () -> showMessage(message));
                }

                private void showMessage(Message2 message) {
                    ForwardedMessageEvent event = new ForwardedMessageEvent();
                    event.message = message;
                    SVApp.eventHandler.onNewMessage(event);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // A new token is registered only when AccountManager has a current account; otherwise
        // nothing happens.
        if (AccountManager.getCurrentAccount() != null)
            AccountManager.registerPushToken(AccountManager.getCurrentAccount());
    }
}
