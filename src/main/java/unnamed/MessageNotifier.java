/*
 * Posts one notification per conversation for incoming messages and creates the three channels
 * they use. onNewMessage filters events on the calling thread. A new background thread then loads
 * the conversation, recent history and avatars with blocking requests and builds a messaging-style
 * notification with reply, mark-read and open-chat actions. Any failure while building it queues
 * the message, and flushPendingNotifications later replays the queue through SVApp.eventHandler.
 * The tag and id are both the peer id, so a newer notification replaces the older one and
 * cancelNotification can remove it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class MessageNotifier {
    /**
     * The class lock guards this queue, because background threads add to it while
     * flushPendingNotifications drains it.
     */
    private static List<Message2> pendingNotifications = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private static NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(SVApp.instance);

    /**
     * Swaps the queue out under the lock, so the replay runs without holding the lock and anything
     * added meanwhile goes to the emptied list. Replayed events carry sourceId 0, the only source
     * onNewMessage accepts.
     */
    static void flushPendingNotifications() {
        List<Message2> queuedMessages;
        synchronized (MessageNotifier.class) {
            queuedMessages = new ArrayList<>(pendingNotifications);
            pendingNotifications.clear();
        }
        for (Message2 message : queuedMessages) {
            ForwardedMessageEvent ev = new ForwardedMessageEvent();
            ev.message = message;
            ev.sourceId = 0;
            SVApp.eventHandler.onNewMessage(ev);
        }
    }

    /**
     * On API 26 and later, registers the high-importance default channel in group slng_msg;
     * onNewMessage uses it for peer ids above 2000000000. Earlier versions have no channels, so
     * nothing happens.
     */
    public static void createMessagesChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = SVApp.instance.getResources().getString(R.string.messageChannelName);
            String description = SVApp.instance.getResources().getString(R.string.messageChannelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("svlChannelMSG", name, importance);
            channel.setDescription(description);
            channel.setGroup("slng_msg");
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Same setup for the channel used by peer ids 1 to 2000000000 and by non-channel conversations
     * with ids of 0 or below.
     */
    public static void createPmChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = SVApp.instance.getResources().getString(R.string.personalMessagesChannelName);
            String description = SVApp.instance.getResources().getString(R.string.personalMessagesChannelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("svlChannelMSG_PM", name, importance);
            channel.setDescription(description);
            channel.setGroup("slng_msg");
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Same setup for the channel used when the peer id is not positive and the conversation is a
     * channel.
     */
    public static void createChatChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = SVApp.instance.getResources().getString(R.string.channelsChannelName);
            String description = SVApp.instance.getResources().getString(R.string.channelsChannelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("svlChannelMSG_CHANNEL", name, importance);
            channel.setDescription(description);
            channel.setGroup("slng_msg");
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void cancelNotification(int peer) {
        notificationCompat.cancel(String.valueOf(peer), peer);
    }

    @MethodAnnotation
    public void onNewMessage(ForwardedMessageEvent event) {
        if (event.sourceId != 0) return;
        Message2 msg = event.message;
        // Outgoing and silent messages never notify, and nothing notifies while the master switch
        // is off.
        if (msg.out || event.silent || !AppSettings.isNotificationsMaster()) return;
        if (event.cacheMessage) {
            ImCache.saveMessage(msg);
            // A cached message is dropped while long polling runs and any listening activity is
            // resumed.
            if (LongPollManager.hasPollStarted()) {
                for (MainActivity2 ac : SVApp.activeListeners) {
                    if (ac.isResumed()) return;
                }
            }
        }
        if (event.message.peerId == ChatFragment.currentPeerId) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    Conversation conversation = ImCache.loadConversation(event.message.peerId);
                    if (conversation == null) {
                        // A conversation missing from storage is fetched synchronously and saved.
                        // An empty response throws, which sends the message to the retry queue.
                        conversation = ((List<Conversation>) new GetConversationsById(0, event.message.peerId).execSync()).get(0);
                        ImCache.saveConversation(conversation);
                    }
                    if (conversation.pushDisabledForever) return;
                    // Takes five history messages and drops each one at or below the matching read
                    // mark, so only unread messages remain. When cacheMessage is set, each fetched
                    // message is stored first. If none remain, no notification is shown.
                    GetHistory.HistoryResult result = (GetHistory.HistoryResult) new GetHistory(0, 5, event.message.peerId, 0).execSync();
                    List<Message2> messages = result.messages;
                    for (Iterator<Message2> iterator = messages.iterator(); iterator.hasNext(); ) {
                        Message2 m = iterator.next();
                        if (event.cacheMessage)
                            ImCache.saveMessage(m);
                        if (m.out && m.id <= conversation.outReadId || !m.out && m.id <= conversation.inReadId)
                            iterator.remove();
                    }
                    if (messages.isEmpty()) return;
                    // The last remaining entry drives the sender lookup, the channel choice and
                    // the reply and read intents.
                    Message2 lastMessage = messages.get(messages.size() - 1);
                    UserProfile sender = null;
                    for (UserProfile up : result.profiles) {
                        if (up.getOwnerId() == lastMessage.fromId) {
                            sender = up;
                            break;
                        }
                    }
                    // Groups are searched after users, and a group match replaces a user match. If
                    // no sender is found, nothing is shown.
                    for (UserProfile up : result.groups) {
                        if (up.getOwnerId() == lastMessage.fromId) {
                            sender = up;
                            break;
                        }
                    }
                    if (sender == null) return;
                    // Downloads an avatar for every user and group in the response. An IOException
                    // here sends the message to the retry queue.
                    SparseArray<Person> people = buildSenderIcons(new PagedList<UserProfile>(result.profiles, result.groups));
                    // Example: peer 2000000005 keeps svlChannelMSG and peer 42 gets
                    // svlChannelMSG_PM. A negative peer gets svlChannelMSG_CHANNEL only when the
                    // conversation is a channel.
                    String channelId = "svlChannelMSG";
                    if (lastMessage.peerId > 0) {
                        if (lastMessage.peerId <= 2000000000)
                            channelId = "svlChannelMSG_PM";
                    } else if (!conversation.isChannel) channelId = "svlChannelMSG_PM";
                    else channelId = "svlChannelMSG_CHANNEL";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(SVApp.instance, channelId);
                    NotificationCompat.MessagingStyle style;
                    // From API 26, a direct non-channel peer's Person becomes the style's user,
                    // while chats and channels use the sender's name. Older versions also download
                    // the conversation photo on this thread as the large icon and set a plain text
                    // preview.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!conversation.isChannel && conversation.peerId <= 2000000000)
                            style = new NotificationCompat.MessagingStyle(people.get(conversation.peerId));
                        else style = new NotificationCompat.MessagingStyle(sender.getFullName());
                    } else {
                        style = new NotificationCompat.MessagingStyle(sender.getFullName());
                        Response resp = APIExecutor.getClient().newCall(new Request.Builder().url(conversation.photo200).build()).execute();
                        ResponseBody body = resp.body();
                        if (body != null) {
                            byte[] array = body.bytes();
                            Bitmap largeIcon = BitmapFactory.decodeByteArray(array, 0, array.length);
                            builder.setLargeIcon(largeIcon);
                        }
                        builder.setContentText(lastMessage.getPreview(ImCache.titleProvider));
                    }
                    style.setConversationTitle(conversation.title);
                    for (Message2 m : messages) {
                        // A message that replies to another gets a marker. date is in seconds, and
                        // the long literal keeps the product from overflowing int: 3,000,000
                        // seconds times 1000 already exceeds 2147483647.
                        style.addMessage(m.getPreview(ImCache.titleProvider) + (m.replyMessage != null ? " [" + SVApp.getStringRes(R.string.replies_count) + "]" : ""), m.date * 1000L, people.get(m.fromId));
                    }
                    builder.setSmallIcon(R.drawable.ic_stat_name)
                            .setStyle(style)
                            .setColor(ColorUtils2.getAttrColor(R.attr.colorOnPrimaryContainer));
                    // The reply action carries a RemoteInput keyed key_text_reply, so the typed
                    // text arrives in the broadcast under that key.
                    RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").setLabel(SVApp.instance.getString(R.string.type_message)).build();
                    // Both broadcasts use the peer id as the request code, and their different
                    // actions keep them apart. FLAG_CANCEL_CURRENT replaces the older pending
                    // intent for the same peer, so it points at the latest message.
                    PendingIntent replyPendingIntent = PendingIntent.getBroadcast(SVApp.instance, conversation.peerId, buildReplyIntent(lastMessage), PendingIntent.FLAG_CANCEL_CURRENT);
                    PendingIntent readPendingIntent = PendingIntent.getBroadcast(SVApp.instance, conversation.peerId, buildReadIntent(lastMessage), PendingIntent.FLAG_CANCEL_CURRENT);
                    String replyLabel = SVApp.getStringRes(R.string.type_message);
                    NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_baseline_reply_24, replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
                    builder.addAction(replyAction);
                    String markReadLabel = SVApp.getStringRes(R.string.dblTap_msg);
                    NotificationCompat.Action markReadAction = new NotificationCompat.Action.Builder(R.drawable.ic_baseline_check_24, markReadLabel, readPendingIntent).build();
                    builder.addAction(markReadAction);
                    Intent intent = new Intent(SVApp.instance, MainActivity.class);
                    intent.setAction("ru.quavorio.sovalite.action.OPEN_CHAT");
                    intent.putExtra("chat_id", conversation.peerId);
                    PendingIntent openChatIntent = PendingIntent.getActivity(SVApp.instance, conversation.peerId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(openChatIntent);
                    notificationCompat.notify(String.valueOf(conversation.peerId), conversation.peerId, builder.build());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (MessageNotifier.class) {
                        pendingNotifications.add(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * The explicit package limits the broadcast to this app. The extras carry the peer and the
     * message id to mark read up to.
     */
    private Intent buildReadIntent(Message2 lastMessage) {
        Intent intent = new Intent("ru.quavorio.sovalite.action.READ_MESSAGE");
        intent.putExtra("read_peer", lastMessage.peerId);
        intent.putExtra("read_to_mid", lastMessage.id);
        intent.setPackage(SVApp.instance.getPackageName());
        return intent;
    }

    private Intent buildReplyIntent(Message2 lastMessage) {
        Intent intent = new Intent("ru.quavorio.sovalite.action.REPLY_TO_MESSAGE");
        intent.putExtra("reply_peerID", lastMessage.peerId);
        intent.putExtra("reply_messageID", lastMessage.id);
        intent.setPackage(SVApp.instance.getPackageName());
        return intent;
    }

    /**
     * Builds one Person per profile, keyed by owner id, for the message lines and the style's
     * user. Each avatar is fetched with a blocking call. A response without a body is skipped,
     * leaving that id with no Person.
     */
    private static SparseArray<Person> buildSenderIcons(List<UserProfile> senders) throws IOException {
        SparseArray<Person> res = new SparseArray<>();
        for (UserProfile sender : senders) {
            Response resp = APIExecutor.getClient().newCall(new Request.Builder().url(sender.photo200).build()).execute();
            ResponseBody body = resp.body();
            if (body == null) continue;
            byte[] array = body.bytes();
            Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length);
            res.put(sender.getOwnerId(), new Person.Builder().setKey(String.valueOf(sender.getOwnerId()))
                    .setName(sender.getDisplayName())
                    .setUri(sender.photo200)
                    .setIcon(IconCompat.createWithBitmap(b))
                    .build());
        }
        return res;
    }

}
