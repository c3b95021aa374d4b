/*
 * Turns new-message events from the long-poll listener into Android notifications, one per
 * conversation. onNewMessage filters the event, then callNotifyS1 loads the conversation from
 * ImCache or the server, and callNotifyS2 checks the mute flag, the preferences and whether that
 * chat is already on screen. callNotifyFinal then picks a channel, builds either a MessagingStyle
 * or a big picture/big text style, adds reply and read actions, and posts under tag = peer id as
 * text and id = peer id. onMessageReadIn cancels with that same pair. Two static fields are
 * shared: the notification manager and a bitmap cache whose keys are user, group and peer ids
 * together. Profile, history and image fetches are synchronous, so they block the calling thread.
 */
package ru.quavorio.sovalite.im;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.DocumentAttachment;
import ru.quavorio.sovalite.attachments.GraffitiAttachment;
import ru.quavorio.sovalite.attachments.LinkAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.groups.GroupsGetById;
import ru.quavorio.sovalite.core.api.users.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ChatNameHideDb;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.api.MessagesGetHistory;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ChatUtils;

/**
 * Класс уведомлений о новых сообщениях.
 */
public class LPNotification implements LongPoll.LongPollListener {

    /**
     * Channel ids chosen in callNotifyFinal: CHANNEL_MSG for group chats, CHANNEL_MSG_PM for
     * private dialogs, CHANNEL_MSG_CHANNEL for messages flagged isGroupChannel. On Android 8.0+
     * the matching create method must have run before a notification is posted to that id.
     */
    public static final String CHANNEL_MSG = "svlChannelMSG";
    public static final String CHANNEL_MSG_PM = "svlChannelMSG_PM";
    public static final String CHANNEL_MSG_CHANNEL = "svlChannelMSG_CHANNEL";
    /**
     * Action strings of the broadcast intents fired by the notification buttons; a receiver has to
     * register for exactly these strings to get the reply or read request.
     */
    public static final String ACTION_QUICK_REPLY = "ru.quavorio.sovalite.action.QUICK_REPLY";
    public static final String ACTION_QUICK_READ = "ru.quavorio.sovalite.action.QUICK_READ";

    /**
     * Extra keys read back by whatever handles the reply and read broadcasts. EXTRA_CHAT_ID has
     * the same value as the "chat_id" literal used for the tap intent in callNotifyFinal.
     */
    public static final String EXTRA_REPLY_PEERID = "reply_peerID";
    public static final String EXTRA_REPLY_MESSAGEID = "reply_messageID";
    public static final String EXTRA_READ_MESSAGEID = "read_to_mid";
    public static final String EXTRA_READ_PEERID = "read_peer";
    public static final String EXTRA_CHAT_ID = "chat_id";

    /**
     * Key under which RemoteInput stores the typed reply; the receiver has to pass the same key
     * when reading the results from the incoming intent.
     */
    public static final String KEY_TEXT_REPLY = "sv_keyTextReply";

    /**
     * Built once, when the class loads, from the application instance; every post and cancel in
     * this class goes through this one manager.
     */
    @SuppressLint("StaticFieldLeak")
    private static NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SVApp.instance);

    // кэш круглых аватарок по id
    private static SparseArray<Bitmap> userAvatars = new SparseArray<>();

    // группа каналов сообщений
    public static final String NOT_GROUP_MESSAGES = "slng_msg";

    /**
     * Создание основного канала в новых версиях Android
     */
    public static void createMsgChannel() {
        // Notification channels exist only from API 26; below that nothing is created and the
        // channel id given to the builder is ignored. Default importance plays a sound without the
        // heads-up pop-up that the HIGH channels below may show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(R.string.notif_channel_msg);
            String description = SVApp.instance.getResources().getString(R.string.notif_channel_msg_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_MSG, name, importance);
            channel.setDescription(description);
            channel.setGroup(NOT_GROUP_MESSAGES);
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            // Creating a channel with an id that already exists does not duplicate it; the system
            // keeps the user's own importance settings for that channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Same steps as createMsgChannel for private dialogs, but at high importance so these messages
     * can appear as heads-up notifications.
     */
    public static void createMsgChannelPM() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(R.string.notif_channel_pm_msg);
            String description = SVApp.instance.getResources().getString(R.string.notif_channel_pm_msg_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_MSG_PM, name, importance);
            channel.setDescription(description);
            channel.setGroup(NOT_GROUP_MESSAGES);
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Создание канала с уведомлениями каналов сообществ
     */
    public static void createMsgChannelGroups() {
        // Channel for messages from community channels, also at high importance and in the same
        // channel group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = SVApp.instance.getResources().getString(R.string.notif_channel_group_msg);
            String description = SVApp.instance.getResources().getString(R.string.notif_channel_group_msg_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_MSG_CHANNEL, name, importance);
            channel.setDescription(description);
            channel.setGroup(NOT_GROUP_MESSAGES);
            NotificationManager notificationManager = SVApp.instance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * метка для сборки интента отвечающего
     * @param message сообщение на ответ от
     * @return возвращает интент для сборки PI
     */
    private Intent getMessageReplyIntent(Message message) {
        // setPackage limits delivery to receivers inside this app. The extras identify the dialog
        // and the message being answered; the sender id travels under a literal key that has no
        // constant.
        Intent intent = new Intent(ACTION_QUICK_REPLY);
        intent.setPackage(SVApp.instance.getPackageName());
        intent.putExtra("extra_type", "replyFromNotification");
        intent.putExtra(EXTRA_REPLY_PEERID, message.peerId);
        intent.putExtra("reply_fromID", message.fromId);
        intent.putExtra(EXTRA_REPLY_MESSAGEID, message.id);
        return intent;
    }

    /**
     * интент отвечающий за сборку пендинга, который будет прочитывать сообщение
     * по нажатии на кнопку прочесть до этого сообщения
     * @param message сообщение которое нужно прочитать
     * @return возвращает интент для сборки пендинга
     */
    private Intent getMessageReadIntent(Message message) {
        // Carries the message id up to which the conversation should be marked read, together with
        // its peer. getReadIntent always passes the latest message of the peer.
        Intent intent = new Intent(ACTION_QUICK_READ);
        intent.putExtra("extra_type", "readFromNotification");
        intent.putExtra(EXTRA_READ_MESSAGEID, message.id);
        intent.putExtra(EXTRA_READ_PEERID, message.peerId);
        return intent;
    }

    /**
     * Uses the same tag/id pair as the notify call in callNotifyFinal, so it removes exactly that
     * conversation's notification.
     */
    public void dismissNotification(int peerID) {
        notificationManager.cancel(String.valueOf(peerID), peerID);
    }

    /**
     * Compares against the active account, so messages sent by the user from another device never
     * notify.
     */
    private boolean checkIfFromIDIsCurrentUser(int fromID) {
        return fromID == AccountsManager.getCurrentId();
    }

    // данные беседы для уведомления
    class NotifConvo {

        /**
         * avatar is a URL that getAvatarBitmap(NotifConvo, int) downloads; title becomes the
         * summary or conversation title; isMuted holds the conversation's push-disabled flag and
         * is checked in callNotifyS2.
         */
        public String avatar;
        public String title;
        Boolean isMuted;

        NotifConvo(String avatar, String title, Boolean isMuted) {
            this.avatar = avatar;
            this.title = title;
            this.isMuted = isMuted;
        }
    }

    /**
     * Получение стиля сообщения в старом виде (картинка или большой текст)
     * @param peerID peer id беседы
     * @param convo данные беседы для текста сводки
     * @param message сообщение по которому берем основную инфу
     * @param username имя отправителя
     * @param builder сборщик, в который ставятся заголовок и текст для стиля с картинкой
     * @return возвращаем стиль, который пригодится
     */
    private NotificationCompat.Style getMsgStyle(int peerID, NotifConvo convo, Message message, String username, NotificationCompat.Builder builder) {
        // Only the first attachment counts. Stickers, graffiti, photos and videos set
        // hasAttachment and an image URL; documents, links and other types only prefix the text
        // with a label.
        String imageUrl = "";
        boolean hasAttachment = false;
        String text = message.text;
        String attachionString;
        // The try covers all attachment inspection; on any exception (for example an empty variant
        // list) it is logged and the text built so far is kept.
        try {
            if (message.attachments.size() > 0) {
                Attachment firstAttach = message.attachments.get(0);
                Logger.d("sovalite-notif", "MsgAttachmentType: " + firstAttach.getClass().getName());
                if (firstAttach instanceof StickerAttachment) {
                    StickerAttachment stickerAttach = (StickerAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.sticker);
                    hasAttachment = true;
                    // The sticker image comes from the widest variant that getMaxVariantByWidth
                    // picks.
                    imageUrl = stickerAttach.getMaxVariantByWidth(true).url;
                } else if (firstAttach instanceof DocumentAttachment) {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.document);
                } else if (firstAttach instanceof GraffitiAttachment) {
                    GraffitiAttachment gpAttach = (GraffitiAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.graffiti);
                    hasAttachment = true;
                    imageUrl = gpAttach.url;
                } else if (firstAttach instanceof PhotoAttachment) {
                    PhotoAttachment photoAttach = (PhotoAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.photo);
                    hasAttachment = true;
                    List<Photo.PhotoVariant> variants = photoAttach.photo.variants;
                    // The photo URL is taken from the last entry of the variant list.
                    imageUrl = variants.get(variants.size() - 1).url;
                } else if (firstAttach instanceof LinkAttachment) {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.link);
                } else if (firstAttach instanceof Video) {
                    Video videoAttach = (Video) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.video);
                    hasAttachment = true;
                    imageUrl = videoAttach.getThumbURL();
                } else {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.attachment);
                }
                // The label gets a closing bracket and the original text, e.g. a photo with text
                // "hi" gives "[" + photo label + "] hi".
                text = attachionString + "] " + message.text;
            } else if (message.fwdMessages != null && message.fwdMessages.size() > 0) {
                // With no attachments, the first forwarded message's text is put in brackets, e.g.
                // forwarded "ok" with text "sure" gives "[ok] sure".
                text = "[" + message.fwdMessages.get(0).messageItem.msg.text + "] " + message.text;
            }
        } catch (Exception e) {
            Logger.e("sovalite-notif", e);
        }
        // The picture branch writes title and text to the builder as well, because a
        // BigPictureStyle shows them in its collapsed form.
        if (hasAttachment) {
            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
            builder.setContentTitle(username);
            builder.setContentText(text);
            if (ChatUtils.isGroupChat(peerID)) {
                // The count shown in the summary is the size of the cache query in
                // getMessagesCountForPeer, not a server-side unread counter.
                String messageCount = String.valueOf(getMessagesCountForPeer(peerID));
                bps.setSummaryText(SVApp.instance.getResources().getString(R.string.notif_summary, messageCount, convo.title));
            } else {
                bps.setSummaryText(SVApp.instance.getResources().getString(R.string.notif_summary_pm, convo.title));
            }
            // Downloads the image synchronously before the style is returned; on IOException the
            // style is returned without a picture.
            setPictureToNotification(imageUrl, bps);
            return bps;
        } else {
            // The expanded body shows only the generic attachment label when any attachment
            // exists, not the prefixed text built above. Private chats get no summary line here.
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.setBigContentTitle(username);
            if (message.attachments.size() > 0) {
                bts.bigText(SVApp.instance.getResources().getString(R.string.attachment));
            } else {
                bts.bigText(message.text);
            }
            if (ChatUtils.isGroupChat(peerID)) {
                String messageCount = String.valueOf(getMessagesCountForPeer(peerID));
                bts.setSummaryText(SVApp.instance.getResources().getString(R.string.notif_summary, messageCount, convo.title));
            }
            return bts;
        }
    }

    /**
     * The "self" person is the current account, so the system can tell the user's own replies
     * apart. Group chats use the conversation title; private ones use the sender name. It lists
     * the messages returned by getMessagesForPeer in their order, each converted by getMsgCompat.
     */
    private NotificationCompat.MessagingStyle getMsgStyleNew(int peerID, NotifConvo convo, String personName) {
        boolean isGroupChat = ChatUtils.isGroupChat(peerID);
        Person curPerson = getCurrentPerson();
        NotificationCompat.MessagingStyle mStyle = new NotificationCompat.MessagingStyle(curPerson);
        if (isGroupChat) {
            mStyle.setGroupConversation(true);
            mStyle.setConversationTitle(convo.title);
        } else {
            mStyle.setConversationTitle(personName);
        }

        ArrayList<Message> messagesForPeer = getMessagesForPeer(peerID);
        for (Message msg : messagesForPeer) {
            mStyle.addMessage(getMsgCompat(msg));
        }
        return mStyle;
    }

    /**
     * Builds the text prefix with the same rules as getMsgStyle, but for one MessagingStyle entry
     * with its own sender and time.
     */
    private NotificationCompat.MessagingStyle.Message getMsgCompat(Message message) {
        String imageUrl = "";
        String text = message.text;
        String attachionString;
        boolean hasAttachment = false;
        try {
            if (message.attachments.size() > 0) {
                Attachment firstAttach = message.attachments.get(0);
                Logger.d("sovalite-notif", "MsgAttachmentType: " + firstAttach.getClass().getName());
                if (firstAttach instanceof StickerAttachment) {
                    StickerAttachment stickerAttach = (StickerAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.sticker);
                    hasAttachment = true;
                    imageUrl = stickerAttach.getMaxVariantByWidth(true).url;
                } else if (firstAttach instanceof DocumentAttachment) {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.document);
                } else if (firstAttach instanceof GraffitiAttachment) {
                    GraffitiAttachment gpAttach = (GraffitiAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.graffiti);
                    hasAttachment = true;
                    imageUrl = gpAttach.url;
                } else if (firstAttach instanceof PhotoAttachment) {
                    PhotoAttachment photoAttach = (PhotoAttachment) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.photo);
                    hasAttachment = true;
                    List<Photo.PhotoVariant> variants = photoAttach.photo.variants;
                    imageUrl = variants.get(variants.size() - 1).url;
                } else if (firstAttach instanceof LinkAttachment) {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.link);
                } else if (firstAttach instanceof Video) {
                    Video videoAttach = (Video) firstAttach;
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.video);
                    hasAttachment = true;
                    imageUrl = videoAttach.getThumbURL();
                } else {
                    attachionString = "[" + SVApp.instance.getResources().getString(R.string.attachment);
                }
                text = attachionString + "] " + message.text;
            } else if (message.fwdMessages != null &&
                    message.fwdMessages.size() > 0) {
                text = "[" + message.fwdMessages.get(0).messageItem.msg.text + "] " +
                        message.text;
            }
        } catch (Exception e) {
            Logger.e("sovalite-notif", e);
        }

        // message.date is in seconds and MessagingStyle wants milliseconds; casting to long first
        // keeps the product from overflowing int, which would happen above 2147483 seconds (60 s
        // becomes 60000 ms).
        NotificationCompat.MessagingStyle.Message msg = new NotificationCompat.MessagingStyle.Message(
                text,
                (long)message.date * 1000L,
                getPerson(message.peerId, message.fromId)
        );

        // For image-bearing attachments the picture is downloaded to a file and attached to this
        // entry as data.
        if (hasAttachment) {
            setPictureToNotification(imageUrl, msg, message);
        }

        return msg;
    }

    /**
     * Stores the downloaded image on external storage and attaches its file Uri to the
     * MessagingStyle entry. The file name joins peer, sender and message id, e.g. peer 2000000001,
     * sender 5, message 42 give "SLNotAttachment-2000000001-5-42.spc", so each message gets its
     * own file.
     */
    private void setPictureToNotification(String link,
                                          NotificationCompat.MessagingStyle.Message msg,
                                          Message message) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(link).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            File cacheImg = new File(
                    Environment.getExternalStorageDirectory(),
                    "Sova Lite" + File.separator
                            + "cache" + File.separator
                            + ".nomedia"
            );
            // Creates the cache folder if needed and puts an empty .nomedia file in it, so media
            // scanners skip the folder.
            cacheImg.getParentFile().mkdirs();
            cacheImg.createNewFile();
            File cacheImageLocation = new File(
                    Environment.getExternalStorageDirectory(),
                    "Sova Lite" + File.separator
                            + "cache" + File.separator
                            + "SLNotAttachment-"
                            + message.peerId + "-"
                            + message.fromId + "-"
                            + message.id + ".spc"); // "SLNot" - SovaLite Notification
            // Copies the response in 4096-byte chunks until read returns -1; the finally block
            // closes the output file even when the copy fails.
            OutputStream ostream = new FileOutputStream(cacheImageLocation);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while((read = input.read(buffer)) != -1) {
                    ostream.write(buffer, 0, read);
                }
                ostream.flush();
            } finally {
                ostream.close();
            }
            // setData passes the MIME string and file Uri to the entry; deleteOnExit only takes
            // effect when the VM ends normally.
            msg.setData("image/", Uri.fromFile(cacheImageLocation));
            cacheImageLocation.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the whole download straight into the big picture; bigLargeIcon(null) hides the large
     * icon while expanded, so the avatar is not shown next to the image.
     */
    private void setPictureToNotification(String link, NotificationCompat.BigPictureStyle builder) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(link).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            builder.bigPicture(bitmap);
            builder.bigLargeIcon(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The account avatar goes through the shared cache keyed by the account id.
     */
    private Person getCurrentPerson() {
        Person.Builder mBuilder = new Person.Builder();
        Account acc = AccountsManager.getCurrent();
        mBuilder.setName(acc.name);
        Bitmap bitmap = getAvatarBitmap(acc.avatar, acc.id);
        if (bitmap != null) {
            mBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
        }
        return mBuilder.build();
    }

    /**
     * When names are hidden for this chat, the avatar is also left off and only the "#" label from
     * getUsernameWithId remains.
     */
    private Person getPerson(int peerID, int userID) {
        boolean isChatHideEnabled = ChatNameHideDb.isHideEnabled(peerID);
        Person.Builder mBuilder = new Person.Builder();
        mBuilder.setName(getUsernameWithId(peerID, userID));
        Bitmap bitmap = getAvatarBitmapWithIDOnly(userID);
        if (bitmap != null && !isChatHideEnabled) {
            mBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
        }
        return mBuilder.build();
    }

    /**
     * Cache hit returns at once. On a miss it downloads, crops to a circle and stores the result.
     * IOException returns null and caches nothing, so the next call tries again.
     */
    private Bitmap getAvatarBitmap(String url, int id) {
        if (userAvatars.get(id) == null) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = getCircularBitmap(BitmapFactory.decodeStream(input));
                userAvatars.put(id, bitmap);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return userAvatars.get(id);
    }

    /**
     * Plain download and decode with no circular crop and no caching; returns null on IOException.
     */
    private Bitmap getBitmap(String url) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The sign of the id picks the API: positive ids are users, negative ids are groups queried
     * with the negated id (-123 asks for group 123). Both request the photo_200 field.
     */
    private Bitmap getAvatarBitmapWithIDOnly(int id) {
        if (userAvatars.get(id) == null) {
            try {
                String url;
                if (id > 0) { // user avatar
                    List<UserProfile> user = (List) new UsersGet(id, new String[]{"photo_200"}).execSync();
                    url = user.get(0).photo200;
                } else { // group avatar
                    List<UserProfile> group = (List) new GroupsGetById(-id, new String[]{"photo_200"}).execSync();
                    url = group.get(0).photo200;
                }
                // getAvatarBitmap downloads under the same id and caches the bitmap itself.
                Bitmap bitmap = getAvatarBitmap(url, id);
                userAvatars.put(id, bitmap);
                return bitmap;
            } catch (IOException | JSONException | VKAPIException e) {
                e.printStackTrace();
                return null;
            }
        }
        return userAvatars.get(id);
    }

    /**
     * The same query as getMessagesCountForPeer, so the listed messages and the shown count always
     * agree.
     */
    private ArrayList<Message> getMessagesForPeer(int peer) {
        return ImCache.getMessagesFromCache(peer, 0, 0, 5);
    }

    /**
     * The last element of the cached list is treated as the newest. Only when the cache is empty
     * does it ask the server for a one-item history and take item 0.
     */
    private Message getLatestMessageForPeer(int peerID) throws IOException, JSONException {
        ArrayList<Message> messages = getMessagesForPeer(peerID);
        // в кэше пусто - берем последнее сообщение с сервера
        if (messages.isEmpty()) {
            return ((MessagesGetHistory.Result)new MessagesGetHistory(0, 1, peerID, ImCache.groupId).execSync()).items.get(0);
        }
        return messages.get(messages.size() - 1);
    }

    private int getMessagesCountForPeer(int peer) {
        return ImCache.getMessagesFromCache(peer, 0, 0, 5).size();
    }

    /**
     * Cache first, then one server fetch saved back into ImCache. If both give nothing the method
     * returns silently and no notification is shown. Group chats use title, private dialogs use
     * title_ins.
     */
    private void callNotifyS1(int peerID) throws IOException, JSONException {
        Conversation conv = ImCache.getConversation(peerID);
        if (conv == null) {
            try {
                conv = new MessagesGetConversationsById(0, peerID).execSync().get(0);
                ImCache.saveConversation(conv);
            } catch (IOException | JSONException | VKAPIException e) {
                e.printStackTrace();
            }
        }
        if (conv == null) {
            return;
        }

        String title = ChatUtils.isGroupChat(peerID) ? conv.title : conv.title_ins;
        NotifConvo notifConvo = new NotifConvo(conv.photo200, title, conv.pushDisabled);
        callNotifyS2(peerID, notifConvo);
    }

    // имя отправителя для уведомления (если в чате скрыты имена - "#" и номер чата)
    private String getUsernameWithId(int peerID, int fromID) {
        // Hidden chats get "#" plus the absolute value of peerID + CHAT_HIDE_OFFSET, so the label
        // never carries a minus sign. Returns null if a profile lookup fails.
        String title;
        UserProfile userProfile;
        if (ChatNameHideDb.isHideEnabled(peerID)) {
            title = "#" + Math.abs(peerID + SVApp.CHAT_HIDE_OFFSET);
        } else {
            // The id's sign picks the profile map: negative ids in groupProfiles, others in
            // userProfiles. A miss fetches with an empty field list and stores the profile under
            // the original signed id.
            if ((fromID < 0 ? ImCache.groupProfiles : ImCache.userProfiles).get(fromID) == null) {
                try {
                    if (fromID > 0) {
                        List<UserProfile> list = (List) new UsersGet(fromID, new String[0]).execSync();
                        userProfile = list.get(0);
                        title = userProfile.getName();
                        ImCache.userProfiles.put(fromID, userProfile);
                    } else {
                        List<UserProfile> list = (List) new GroupsGetById(-fromID, new String[0]).execSync();
                        userProfile = list.get(0);
                        title = userProfile.getName();
                        ImCache.groupProfiles.put(fromID, userProfile);
                    }
                } catch (IOException | JSONException | VKAPIException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                userProfile = fromID < 0
                    ? ImCache.groupProfiles.get(fromID)
                    : ImCache.userProfiles.get(fromID);
                title = userProfile.getName();
            }
        }
        return title;
    }

    // проверяем, открыто ли приложение
    // проверяется текущий открытый чат
    // проверяются настройки пушей ВК
    // и вызывается callNotifyFinal
    private void callNotifyS2(int peerID, NotifConvo convo) throws IOException, JSONException {
        // The app counts as running if any tracked ContainerActivity reports isRunning.
        boolean appRunning = false;
        for (ContainerActivity activity: SVApp.activeActivities) {
            if (activity.isRunning()) {
                appRunning = true;
                break;
            }
        }
        // Shown when the conversation is not muted, or when the preference says to ignore server
        // push settings. Even then it is skipped only if this chat is open in ChatFragment while
        // the app runs; the same chat open in a backgrounded app still notifies.
        if (!convo.isMuted || Prefs.isNotificationsIgnoreVKPushSettEnabled() ) {
            if (ChatFragment.currentChat != peerID || !appRunning) {
                // The notification shows the newest message of the peer as ImCache sees it, not
                // the long-poll message object itself.
                Message message = getLatestMessageForPeer(peerID);
                String strusername = getUsernameWithId(peerID, message.fromId);
                callNotifyFinal(peerID, convo, message, strusername);
            }
        }
    }

    /**
     * The output square's side is the shorter edge, e.g. 200x150 gives 150x150 with radius 75. The
     * source is drawn at its own size from the top-left corner, so in that example the left 150
     * columns are kept rather than a centred square.
     */
    private static Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);
        // The color only serves as an opaque mask; with SRC_IN the final pixels take the bitmap's
        // colors wherever the circle was drawn.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());

        float r = 0;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = bitmap.getHeight() / (float) 2;
        } else {
            r = bitmap.getWidth() / (float) 2;
        }

        paint.setAntiAlias(true);
        // Clearing to fully transparent keeps everything outside the circle transparent after the
        // SRC_IN draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(r, r, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Assembles and posts the notification; the channel is chosen by testing the community-channel
     * flag first, then whether the peer is a group chat, with private dialogs as the fallback.
     */
    private void callNotifyFinal(int peerID, NotifConvo metaConvo, Message message, String username)
            throws IOException, JSONException {
        // сначала выбираем канал, в котором будет нотификация

        String channel;

        if (message.isGroupChannel) {
            channel = CHANNEL_MSG_CHANNEL;
        } else if (ChatUtils.isGroupChat(peerID)) {
            channel = CHANNEL_MSG;
        } else {
            channel = CHANNEL_MSG_PM;
        }

        // Tapping opens MainActivity on the chat. peerID is the request code because
        // PendingIntents that differ only in extras are treated as the same; a shared code would
        // make every conversation open the same chat.
        Intent intent = new Intent(SVApp.instance, MainActivity.class);
        intent.setAction("ru.quavorio.sovalite.action.OPEN_CHAT");
        intent.putExtra("chat_id", peerID);

        PendingIntent pendingIntent = PendingIntent.getActivity(SVApp.instance, peerID, intent, 0);

        // сначала сборщик
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(SVApp.instance, channel)
                .setSmallIcon(R.drawable.dock_messages)
                        // задаем цвет
                .setColor(SVApp.getThemeColor(R.attr.contrastColor))
                .setNumber(getMessagesCountForPeer(peerID))
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // теперь финализируем
        NotificationCompat.Style style = null;
        // сначала определяем, какой стиль будет у уведомления
        if(Prefs.isNotificationNewStyleEnabled()) {
            style = getMsgStyleNew(peerID, metaConvo, username);
        } else {
            style = getMsgStyle(peerID, metaConvo, message, username, builder);
        }
        builder.setStyle(style);

        // Community channel messages get no reply or read buttons.
        if (!message.isGroupChannel) {
            String repSt = SVApp.instance.getResources().getString(R.string.reply);
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                    .setLabel(repSt)
                    .build();

            // Reply and read PendingIntents share request code peerID but have different actions,
            // so they stay separate. FLAG_UPDATE_CURRENT refreshes the extras to the newest
            // message; FLAG_CANCEL_CURRENT replaces the read intent outright.
            PendingIntent pend = PendingIntent.getBroadcast(SVApp.instance,
                    peerID , getMessageReplyIntent(getLatestMessageForPeer(peerID)),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // actions для сообщений
            NotificationCompat.Action reply_action =
                    new NotificationCompat.Action.Builder(R.drawable.reply,
                            repSt, pend)
                        .setAllowGeneratedReplies(true)
                        .addRemoteInput(remoteInput)
                        .build();

            builder.addAction(reply_action);

            PendingIntent readPendInt = PendingIntent.getBroadcast(SVApp.instance,
                    peerID, getReadIntent(peerID),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // теперь прочитка
            NotificationCompat.Action readAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.check_all,
                            SVApp.instance.getResources().getString(R.string.notif_read_until),
                            readPendInt).build();

            builder.addAction(readAction);
        }

        // Set after the style, so these override any title and text that getMsgStyle placed on the
        // builder.
        if (message.attachments.size() > 0) {
            builder.setContentText(SVApp.instance.getResources().getString(R.string.attachment));
        } else {
            builder.setContentText(message.text);
        }

        builder.setContentTitle(username);

        // The conversation avatar is cached under peerID in the same map as user avatars.
        if (metaConvo.avatar != null) {
            Bitmap bitmap = getAvatarBitmap(metaConvo, peerID);
            if (bitmap != null) builder.setLargeIcon(bitmap);
        }

        // Tag and id both come from peerID, e.g. peer 2000000001 posts tag "2000000001" with id
        // 2000000001, so a new message replaces that conversation's existing notification.
        notificationManager.notify(String.valueOf(peerID), peerID, builder.build());
    }

    // интент прочтения до последнего сообщения в беседе
    private Intent getReadIntent(int peerID) throws IOException, JSONException {
        // Looks up the newest message when the notification is built, so "read until" covers
        // everything shown at that moment.
        Message message = getLatestMessageForPeer(peerID);
        return getMessageReadIntent(message);
    }

    /**
     * Same cache-then-download-then-crop flow as getAvatarBitmap(String, int), with the URL taken
     * from the conversation data and the bitmap keyed by peerID.
     */
    private Bitmap getAvatarBitmap(NotifConvo convo, int peerID) {
        if (userAvatars.get(peerID) == null) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(convo.avatar).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = getCircularBitmap(BitmapFactory.decodeStream(input));
                userAvatars.put(peerID, bitmap);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return userAvatars.get(peerID);
    }

    // новое сообщение - показываем уведомление
    @Override
    public void onNewMessage(Message message, int peerID, boolean online, boolean requestLP) {
        // Goes on only when the peerID argument is 0, online is false and the sender is not the
        // current account. The conversation is then looked up by message.peerId.
        if (peerID != 0 || online || checkIfFromIDIsCurrentUser(message.fromId)) {
            return;
        }
        try {
            callNotifyS1(message.peerId);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only events with output == 0 clear the conversation's notification; any other value is
     * ignored.
     */
    @Override
    public void onMessageReadIn(int peerID, int messageID, int output) {
        if (output != 0) {
            return;
        }
        dismissNotification(peerID);
    }
}
