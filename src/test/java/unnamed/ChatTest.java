/*
 * Drives the chat screen end to end under Robolectric against a local StubServer. Each test opens
 * the app on a tab through Shell, taps a dialog row, acts in the chat, and then polls the server
 * through ApiRequest until the stored history matches. The other side of a dialog is played by
 * calling messages.send with a second access token, so those messages reach the app while it runs.
 * Shared helpers wait on views (open, icon, sent, first), read the server (history, awaitLast) and
 * drive notifications (notification, act, push). Setup and teardown both stop the long poll, so no
 * poll outlives its server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;

import com.facebook.drawee.view.SimpleDraweeView;

import com.google.firebase.messaging.RemoteMessage;

import com.vanniktech.emoji.EmojiImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.notifications.NotificationReceiver;
import ru.quavorio.sovalite.core.pushes.FirebasePushService;
import ru.quavorio.sovalite.view.UploadDraweeView;
import stubserver.StubServer;

/** A chat, opened from its row in the dialogs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChatTest {
    /**
     * StubSession starts a fresh server before each test, and it is stopped after the test. One
     * test also calls its url directly, bypassing the app's API setting.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        LongPollManager.stopLongPoll(true); // a new app process: no long poll or resumed screen left by an earlier test
        server = StubSession.start();
        // activeListeners is reached statically and so outlives any single activity. Clearing it
        // keeps listeners registered in earlier tests from receiving events in this one.
        SVApp.activeListeners.clear();
    }

    @After
    public void stop() {
        // Tears down in the reverse order of start: the long poll first, then the server it talks
        // to.
        LongPollManager.stopLongPoll(true);
        server.stop();
    }

    /** Anna's dialog with this peer, newest first, as the server holds it. */
    static JSONArray history(int peer) throws Exception {
        // Asks for up to 50 messages. Callers only read the newest few, which start at index 0.
        JSONObject history = new ApiRequest<JSONObject>("messages.getHistory").param("peer_id", peer).param("count", 50).execSync();
        return history.getJSONArray("items");
    }

    /** Taps the dialog's row and waits for its chat's input. */
    static void open(Shell shell, String row) throws InterruptedException {
        // The row is found by any text it shows, such as its last message or the dialog title. The
        // wait ends once the chat's input view exists, and a further 500 ms idle follows before
        // the test acts.
        Shell.click(shell.window(row));
        Shell.await(() -> shell.activity.findViewById(R.id.write_bar_input));
        Shell.idle(500);
    }

    /** The shown toolbar icon with this description, waited for. */
    static View icon(Shell shell, int description) throws InterruptedException {
        // Matches by content description rather than text and drops views that aren't shown. When
        // several remain, the one found last wins. Returning null keeps Shell.await polling.
        return Shell.await(() -> {
            ArrayList<View> icons = new ArrayList<>();
            shell.activity.getWindow().getDecorView().findViewsWithText(icons, shell.activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            icons.removeIf(icon -> !icon.isShown());
            return icons.isEmpty() ? null : icons.get(icons.size() - 1);
        });
    }

    /**
     * Sets the text directly, with no keystrokes. Nothing is sent until item_send is clicked.
     */
    static void type(Shell shell, String text) {
        ((EditText) shell.activity.findViewById(R.id.write_bar_input)).setText(text);
    }

    @Test
    public void historyShowsAndTypedTextIsSent() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Are you there?");
            assertEquals("Vera Smirnova", ((TextView) shell.view(R.id.toolbar_text)).getText().toString());
            // Clicks send on an empty input first. The later wait for exactly three messages on
            // the server relies on this click adding none.
            type(shell, "");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            type(shell, "Yes, here");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            shell.window("Yes, here");
            type(shell, "And you?");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            shell.window("And you?");
            // Polls the server until dialog 3 holds three messages. Returning null rather than
            // false keeps the wait going. Checked exceptions are rethrown unchecked because the
            // lambda cannot throw them.
            Shell.await(() -> {
                try {
                    return history(3).length() == 3 ? true : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            JSONArray items = history(3);
            // The history is newest first, so index 0 is the last text sent.
            assertEquals("And you?", items.getJSONObject(0).getString("text"));
            assertEquals("Yes, here", items.getJSONObject(1).getString("text"));
        }
    }

    @Test
    public void aWallpaperPickedFromTheCatalogShowsBehindTheMessages() throws Exception {
        try (Shell shell = new Shell().tab(4)) {
            // The wallpaper picker is reached from the settings on tab 4, through the interface
            // section.
            shell.tap(R.string.settings);
            shell.tap(R.string.settings_interface);
            shell.tap(R.string.wallpaper);
            // the three option rows, then the catalog's three images
            shell.text(R.string.wallpaper_from_gallery);
            shell.text(R.string.wallpaper_from_color);
            View row = shell.text(R.string.wallpaper_default);
            while (!(row instanceof RecyclerView)) row = (View) row.getParent();
            RecyclerView list = (RecyclerView) row;
            // The six children are the three option rows followed by the three catalog images, so
            // index 3 is the first image.
            View first = Shell.await(() -> list.getChildCount() == 6 ? list.getChildAt(3) : null);
            assertTrue(first instanceof SimpleDraweeView && first.getWidth() > 0 && first.getHeight() > 0);
            // Waits until the drawee has an image before tapping it, so the tap selects a loaded
            // picture.
            Shell.await(() -> ((SimpleDraweeView) first).getHierarchy().hasImage() ? true : null);
            Shell.click(first);
            Shell.click(shell.view(R.id.apply_btn));
            // Polls until the wallpaper setting holds a path, then takes it as a File. The check
            // that follows masks off alpha and compares only the RGB of the top-left pixel.
            File picture = Shell.await(() -> AppSettings.getWallpaper() == null ? null : new File(AppSettings.getWallpaper()));
            // the catalog's first image, downloaded
            assertEquals(0x7FA37B, javax.imageio.ImageIO.read(picture).getRGB(0, 0) & 0xFFFFFF);
            // the picker closes once the download is stored
            Shell.await(() -> shell.activity.findViewById(R.id.apply_btn) == null ? true : null);
            // Back on the dialogs tab, the chat must show that same stored file as its wallpaper.
            shell.tab(2);
            open(shell, "Are you there?");
            View wallpaper = shell.view(R.id.chat_wallpaper);
            // The drawee controller's string form includes the image Uri, so the file's Uri is
            // searched for in it.
            assertTrue(((SimpleDraweeView) wallpaper).getController().toString().contains(Uri.fromFile(picture).toString()));
            // nothing opaque between the picture and the messages' list
            View v = shell.window("Are you there?");
            while (!(v instanceof RecyclerView)) v = (View) v.getParent();
            // Climbs from the messages' RecyclerView up to, but not including, the wallpaper's
            // parent. Each view on the way must have no background of its own.
            for (; v != wallpaper.getParent(); v = (View) v.getParent())
                assertNull(v.getBackground());
        } finally {
            // Runs in finally, so the global wallpaper setting is cleared even when an assertion
            // fails and later tests start without it.
            AppSettings.setWallpaper(null);
        }
    }

    /**
     * Types the text and taps send, as a user would.
     */
    static void send(Shell shell, String text) {
        type(shell, text);
        Shell.click(shell.activity.findViewById(R.id.item_send));
    }

    /** The own message that shows this text once it is sent (its row checked; one still sending has no menu). */
    static View sent(Shell shell, String text) throws InterruptedException {
        // Accepts a match only when the time label in its parent row starts with the check mark. A
        // message still being sent is therefore never returned, and tapping one would open no
        // menu.
        return Shell.await(() -> {
            View found = Shell.find(shell.activity.getWindow().getDecorView(), text);
            View row = found == null ? null : (View) found.getParent();
            TextView time = row == null ? null : row.findViewById(R.id.im_time);
            return time != null && time.getText().toString().startsWith("\u2713") ? found : null;
        });
    }

    /** The server's copy of Anna's newest message in this dialog once it holds this text. */
    static JSONObject awaitLast(int peer, String text) throws InterruptedException {
        // Compares only the newest message's text, so an older message with the same text doesn't
        // end the wait. Peer and text are checked on every poll.
        return Shell.await(() -> {
            try {
                JSONObject last = history(peer).getJSONObject(0);
                return text.equals(last.getString("text")) ? last : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aMessageIsRepliedToEditedPinnedAndDeleted() throws Exception {
        // Peer id of the "Weekend trip" group chat on the stub server, used for every server check
        // in this test.
        int chat = 2000000001;
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Weekend trip");
            // Tapping a message opens its action menu. Choosing reply attaches it to the next
            // send, which the server stores under reply_message.
            Shell.click(shell.window("Train at nine"));
            Shell.click(shell.window(R.string.reply));
            send(shell, "Which platform?");
            JSONObject reply = awaitLast(chat, "Which platform?");
            assertEquals("Train at nine", reply.getJSONObject("reply_message").getString("text"));

            // Waits for the delivered row before tapping, because only that row opens the menu
            // with edit.
            Shell.click(sent(shell, "Which platform?"));
            Shell.click(shell.window(R.string.edit));
            // In edit mode, send replaces the message's text instead of adding one. The newest
            // message therefore becomes the edited text.
            send(shell, "Which platform, Boris?");
            shell.window("Which platform, Boris?");
            awaitLast(chat, "Which platform, Boris?");

            Shell.click(shell.window("Train at nine"));
            Shell.click(shell.window(R.string.pin_message));
            // Pinning shows in the conversation's chat_settings, not in the history, so
            // messages.getConversationsById is polled instead.
            Shell.await(() -> {
                try {
                    JSONObject c = new ApiRequest<JSONObject>("messages.getConversationsById").param("peer_ids", chat).execSync();
                    return c.getJSONArray("items").getJSONObject(0).getJSONObject("chat_settings").has("pinned_message") ? true : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // Deletes the edited reply from its delivered row and confirms the removal in the
            // dialog that follows.
            Shell.click(sent(shell, "Which platform, Boris?"));
            Shell.click(shell.window(R.string.delete));
            Shell.click(shell.window(R.string.remove_message));
            // Inverted wait: it returns null while any history text still contains the phrase and
            // true once none does.
            Shell.await(() -> {
                try {
                    return history(chat).toString().contains("Which platform") ? null : true;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Test
    public void aMessageIsForwardedToAnotherDialog() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            Shell.click(shell.window("Hi Boris"));
            Shell.click(shell.window(R.string.forward));
            Shell.click(shell.window("Vera Smirnova"));
            // The forward sheet's send button sits under the same parent as forward_blurview, so
            // it is looked up from there.
            Shell.click(((android.view.View) shell.activity.findViewById(R.id.forward_blurview).getParent()).findViewById(R.id.send_button));
            // Waits until the newest message to peer 3 carries forwarded messages. The first one
            // must be the original text.
            JSONObject sent = Shell.await(() -> {
                try {
                    JSONObject last = history(3).getJSONObject(0);
                    return last.getJSONArray("fwd_messages").length() > 0 ? last : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals("Hi Boris", sent.getJSONArray("fwd_messages").getJSONObject(0).getString("text"));
        }
    }
    /** What Boris sends Anna through the server. */
    static void boris(String text) throws Exception {
        // Sent to peer 1 with the other account's token. random_id is the text's hashCode, so
        // repeating the same text gives the same id.
        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("message", text)
                .param("random_id", text.hashCode()).param("access_token", "token-boris").execSync();
    }

    /** The notification of this dialog once its last message is this text. */
    static Notification notification(int peer, String text) throws InterruptedException {
        // Robolectric records each notification under its tag and id. This one uses the peer as a
        // string for the tag and the peer number as the id.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return Shell.await(() -> {
            Notification shown = shadowOf(manager).getNotification(String.valueOf(peer), peer);
            if (shown == null) return null;
            List<NotificationCompat.MessagingStyle.Message> messages = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown).getMessages();
            // Only the newest MessagingStyle message counts, so an earlier notification for the
            // same dialog is not taken for this one.
            return text.equals(messages.get(messages.size() - 1).getText().toString()) ? shown : null;
        });
    }

    /** Takes the notification's action, from the notification shown now (one built again cancels the older's). */
    static void act(int peer, String text, int action, Intent fill) throws InterruptedException {
        // Reads the notification again on every try and sends the chosen action with the fill-in
        // intent. A CanceledException from a rebuilt notification returns null, so the wait tries
        // again with the newer one.
        Shell.await(() -> {
            try {
                notification(peer, text).actions[action].actionIntent.send(RuntimeEnvironment.getApplication(), 0, fill);
                return true;
            } catch (android.app.PendingIntent.CanceledException | InterruptedException e) {
                return null;
            }
        });
    }

    @Test
    public void anIncomingMessageShowsInTheOpenChatAndTheList() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            // The message is sent through the server rather than the app, so the open chat has to
            // pick it up by itself.
            boris("Are you coming?");
            shell.window("Are you coming?");
            // After backing out of the chat, the dialogs list must show the same message as well.
            shell.activity.onBackPressed();
            Shell.await(() -> shell.activity.findViewById(R.id.write_bar_input) == null ? true : null); // the chat closed
            View list = shell.view(R.id.dialogs_recycler);
            Shell.await(() -> Shell.find(list, "Are you coming?"));
        }
    }

    /** A photo message that comes while the API host can't be reached (its fetch by id fails) still shows its text. */
    @Test
    public void anIncomingMessageWhoseFetchFailsStillShowsInTheOpenChat() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            // Waits for the long poll to start before the API host is broken, so the poll keeps
            // its own host.
            Shell.await(() -> LongPollManager.hasPollStarted() ? true : null);
            // Started and stopped at once, so its url reaches nothing once it is written as
            // apiUrl.
            StubServer down = StubServer.start(0);
            down.stop();
            AppSettings.getPrefs().edit().putString("apiUrl", down.url()).commit(); // the long poll's host still answers
            // Sent with a plain URL request to the live server, because the app's ApiRequest now
            // points at the dead host. The message carries photo1_1.
            new java.net.URL(server.url() + "/method/messages.send?peer_id=1&message=Look&attachment=photo1_1&random_id=9&access_token=token-boris").openStream().close();
            shell.window("Look");
        }
    }

    @Test
    public void aMessagePushPostsANotificationWhoseActionsReadAndReply() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            shell.window("Hi Boris");
            // With the activity stopped and the long poll ended, the next messages can only reach
            // the app through the pushes this test feeds in.
            shell.controller.pause().stop();
            LongPollManager.stopLongPoll(true);
            // the manifest's receiver of the notification's actions (the host registers none from the manifest)
            android.content.IntentFilter actions = new android.content.IntentFilter("ru.quavorio.sovalite.action.REPLY_TO_MESSAGE");
            actions.addAction("ru.quavorio.sovalite.action.READ_MESSAGE");
            RuntimeEnvironment.getApplication().registerReceiver(new NotificationReceiver(), actions);
            push("Pushed to you");
            // Action index 1 is mark as read. The server's unread_count for dialog 2 must then
            // drop to zero.
            act(2, "Pushed to you", 1, null); // mark as read
            Shell.await(() -> {
                try {
                    return DialogsTest.conversation(2).getInt("unread_count") == 0 ? true : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // A second push. Its notification's action 0 takes a remote input, which is filled
            // with the text under key_text_reply.
            push("Still there?");
            Intent reply = new Intent();
            Bundle text = new Bundle();
            text.putCharSequence("key_text_reply", "On my way");
            // The result is built from the shown notification's own RemoteInputs, so the bundle
            // carries the key those inputs declare.
            android.app.RemoteInput.addResultsToIntent(notification(2, "Still there?").actions[0].getRemoteInputs(), reply, text);
            act(2, "Still there?", 0, reply);
            awaitLast(2, "On my way");
            // Starts and resumes the activity again before the Shell is closed.
            shell.controller.start().resume();
        }
    }

    /** Boris's message, and the msg push of it that the service sends while the long poll isn't running. */
    static void push(String text) throws Exception {
        // The message has to be on the server first, because the push names it by the id read back
        // from dialog 2's history.
        boris(text);
        Bundle push = new Bundle();
        push.putString("from", "YOUR_FCM_SENDER_ID");
        push.putString("type", "msg");
        // The id is "msg_1_" followed by the newest message id in dialog 2.
        push.putString("id", "msg_1_" + history(2).getJSONObject(0).getInt("id"));
        // Builds and creates the service, then hands it the push directly.
        Robolectric.buildService(FirebasePushService.class).create().get().onMessageReceived(new RemoteMessage(push));
    }

    @Test
    public void anEncodedChatSendsEncodedTextAndShowsItDecoded() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            // Opens the encoding choice from the toolbar icon and picks VTBASE64 for this dialog.
            icon(shell, R.string.message_encoding).performClick();
            Shell.click(shell.window("VTBASE64"));
            send(shell, "Secret plan");
            JSONObject sent = Shell.await(() -> {
                try {
                    JSONObject last = history(2).getJSONObject(0);
                    // Waits for the server copy that starts with the encoded prefix. It is then
                    // decoded with the same encoder to recover the plain text.
                    return last.getString("text").startsWith("VT0ST3RS ") ? last : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals("Secret plan", TextEncoder.vtBase64Encoder.decode(sent.getString("text"), null));
            // The chat shows decoded text followed by a marker symbol, both for the sent message
            // and for one that arrives already encoded.
            shell.window("Secret plan \ud83d\udd12");
            boris(TextEncoder.vtBase64Encoder.encode("Meet at six", null));
            shell.window("Meet at six \ud83d\udd12");
        } finally {
            // Runs in finally, so this setPeerEncoding call for peer 2 happens even when an
            // assertion fails.
            PeerEncodingStore.setPeerEncoding(2, MessageCrypto.EncodingType.VTBASE64, null, false);
        }
    }

    /** Waits until Anna's newest message to Boris on the server is this sticker alone. */
    static void awaitSentSticker(int stickerId) throws InterruptedException {
        Shell.await(() -> {
            try {
                // Requires exactly one attachment, a sticker with this id. Any other newest
                // message keeps the wait going.
                JSONArray attachments = history(2).getJSONObject(0).getJSONArray("attachments");
                return attachments.length() == 1 && attachments.getJSONObject(0).getJSONObject("sticker").getInt("sticker_id") == stickerId ? true : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void typedWordsSuggestStickersAndATappedOneIsSent() throws Exception {
        AttachmentsLayouts.loadActive(); // as the app does at its start, now that its hosts are the stand-in
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            // Typing "owl" brings up sticker hints. Two hint views are expected, and tapping the
            // first must send sticker 1.
            type(shell, "owl");
            RecyclerView hints = (RecyclerView) shell.view(R.id.hints_recycler);
            Shell.await(() -> hints.getChildCount() == 2 ? true : null);
            Shell.click(hints.getChildAt(0));
            awaitSentSticker(1);
        }
    }

    @Test
    public void aStickerOfAPackIsSentFromTheStickerKeyboard() throws Exception {
        AttachmentsLayouts.loadActive(); // as the app does at its start, now that its hosts are the stand-in
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            Shell.click(shell.view(R.id.stickers_button));
            ViewGroup keyboard = (ViewGroup) shell.view(R.id.stickers_main_recycler);
            View owls = Shell.await(() -> Shell.find(keyboard, "Owls"));
            // Counted from the pack title's view in the keyboard, offset 2 is expected to send
            // sticker 2.
            Shell.click(keyboard.getChildAt(keyboard.indexOfChild(owls) + 2)); // the pack's second sticker
            awaitSentSticker(2);
        }
    }

    @Test
    public void anAnimatedStickerIsDrawnWithLottie() throws Exception {
        // Sticker 4 is sent before the app opens, so it is already part of the history the chat
        // loads.
        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("sticker_id", 4).param("random_id", 4)
                .param("access_token", "token-boris").execSync();
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Boris Ivanov");
            View list = shell.view(R.id.recycler);
            // Polls until the first shown sticker view's drawable has become a LottieDrawable.
            LottieDrawable drawn = Shell.await(() -> {
                UploadDraweeView sticker = first(list, UploadDraweeView.class);
                return sticker != null && sticker.getDrawable() instanceof LottieDrawable ? (LottieDrawable) sticker.getDrawable() : null;
            });
            // The duration check allows 1 ms either way.
            assertEquals(1000, drawn.getComposition().getDuration(), 1); // the served animation, a second long
        }
    }

    @Test
    public void aStickersPackSheetIsClosedWhenTheActivityIsRecreated() throws Exception {
        // Sends a sticker from the owls pack first, so the chat has one to tap.
        new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("sticker_id", 1).param("random_id", 7)
                .param("access_token", "token-boris").execSync();
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Boris Ivanov");
            View list = shell.view(R.id.recycler);
            // Tapping the sticker opens its pack sheet, which is recognised by the pack title.
            Shell.click(Shell.await(() -> first(list, UploadDraweeView.class)));
            shell.window("Six owls");
            shell.controller.recreate(); // as a rotation does: the sheet comes back without its pack
            View again = shell.view(R.id.recycler); // the chat, in the new activity
            Shell.idle(500);
            // Every window root is checked for the sheet's close button, so a sheet in any window
            // counts.
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) // the sheet left with nothing in it is gone
                assertNull(WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.store_item_close));
            // The sticker in the recreated chat must still open the sheet again.
            Shell.click(Shell.await(() -> first(again, UploadDraweeView.class)));
            shell.window("Six owls");
        }
    }

    @Test
    public void aChatShowsItsMembersInviteLinkAndMedia() throws Exception {
        // A photo is posted in the group chat so its media page has a thumbnail to show.
        new ApiRequest<Integer>("messages.send").param("peer_id", 2000000001).param("attachment", "photo1_1").param("random_id", 5)
                .param("access_token", "token-boris").execSync();
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Weekend trip");
            Shell.click(shell.view(R.id.im_chat_avatar));
            shell.window("Vera Smirnova");
            Shell.click(shell.window(R.string.conversation_invite_link));
            // The link shown must equal the one the server returns for this chat.
            shell.window(new ApiRequest<JSONObject>("messages.getInviteLink").param("peer_id", 2000000001).execSync().getString("link"));
            // The first back closes the link view, leaving the info screen with its invite row.
            // The second back returns to the chat.
            shell.activity.onBackPressed();
            shell.window(R.string.conversation_invite_link);
            shell.activity.onBackPressed();
            icon(shell, R.string.chat_media).performClick();
            View media = Shell.await(() -> first(shell.activity.getWindow().getDecorView(), ru.quavorio.sovalite.view.SLViewPager.class));
            // Each poll taps any retry row it finds before looking for a thumbnail, so one error
            // page doesn't end the test.
            Shell.await(() -> { // the photo's thumbnail
                // where the host ran the view model's first post after the first answer came, the page shows its error: retried as a user would
                View retry = Shell.find(media, shell.activity.getString(R.string.load_error_retry));
                if (retry != null) Shell.click(retry);
                return first(media, com.facebook.drawee.view.SimpleDraweeView.class);
            });
        }
    }

    /**
     * What the host lacks for the emoji popup: the device's soft keyboard. The host's InputMethodManager only records a
     * showSoftInput; here the keyboard then takes the window's lower 300 px, and the window is laid out again above it.
     */
    @Implements(InputMethodManager.class)
    public static class SoftKeyboard extends ShadowInputMethodManager {
        /**
         * Records the request as the base shadow does, then asks the root view for a new layout so
         * views that read the keyboard height see it.
         */
        @Implementation
        protected boolean showSoftInput(View view, int flags, ResultReceiver receiver) {
            super.showSoftInput(view, flags, receiver);
            view.getRootView().requestLayout();
            return true;
        }

        @Implementation
        protected int getInputMethodWindowVisibleHeight() {
            // 300 px while the soft input is shown, otherwise 0.
            return isSoftInputVisible() ? 300 : 0;
        }
    }

    @Test
    @Config(shadows = SoftKeyboard.class)
    public void aTappedEmojiFromThePopupLandsInTheInput() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            Shell.click(shell.view(R.id.stickers_button));
            // The popup is the newest window root, and the first emoji view in it is the one
            // tapped.
            View emoji = Shell.await(() -> { // in the popup, the newest window
                String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
                return first(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]), EmojiImageView.class);
            });
            Shell.click(emoji);
            // The tapped emoji is inserted into the input's text, not sent.
            assertEquals("\ud83d\ude00", ((EditText) shell.activity.findViewById(R.id.write_bar_input)).getText().toString());
        }
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSentInTheChat() throws Exception {
        // Puts a single picture in the gallery for the picker to list.
        NewsTest.galleryWithOnePicture();
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Hi Boris");
            Shell.click(shell.view(R.id.attachment_button));
            // Checks the only picture, confirms with the done bar, then taps send.
            shell.view(R.id.selected_checkbox).performClick();
            Shell.click(shell.view(R.id.done_bar));
            Shell.click(shell.activity.findViewById(R.id.item_send));
            // Waits until the newest message on the server has exactly one attachment and reads
            // that attachment as a photo.
            JSONObject photo = Shell.await(() -> {
                try {
                    JSONArray attachments = history(2).getJSONObject(0).optJSONArray("attachments");
                    return attachments != null && attachments.length() == 1 ? attachments.getJSONObject(0).optJSONObject("photo") : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            View list = shell.view(R.id.recycler);
            // Builds the owner_id form that photo_id holds. For example, owner 1 and id 1 give
            // 1_1.
            String id = photo.getInt("owner_id") + "_" + photo.getInt("id");
            Shell.await(() -> showsPhoto(list, id) ? true : null);
            // a photo that Boris sends comes to the open chat through the long poll alone
            new ApiRequest<Integer>("messages.send").param("peer_id", 1).param("attachment", "photo1_1").param("random_id", 6)
                    .param("access_token", "token-boris").execSync();
            // photo1_1, sent by the other account, must show as 1_1.
            Shell.await(() -> showsPhoto(list, "1_1") ? true : null);
        }
    }

    /** Whether the view shows the server's photo with this owner_id_id. */
    static boolean showsPhoto(View view, String id) {
        // Depth-first search that matches only shown UploadDraweeViews whose photo_id equals id.
        // Non-groups simply end the loop.
        if (view instanceof UploadDraweeView && view.isShown() && id.equals(((UploadDraweeView) view).getAttachment("photo_id"))) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (showsPhoto(((ViewGroup) view).getChildAt(i), id)) return true;
        return false;
    }

    /** The first shown view of this type inside the view. */
    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first and in child order, so the first match in layout order wins. A hidden match
        // is skipped, but its children are still searched.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aBotKeyboardsButtonSendsItsLabelAndPayload() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Next walk on Saturday at the lake");
            // Opens the bot keyboard. Its Owls button must send the label as the text and its
            // payload as JSON.
            Shell.click(shell.view(R.id.stickers_additional_button));
            Shell.click(shell.window("Owls"));
            // The check reads dialog -10, the group's dialog, where the sent label is expected.
            assertEquals("{\"topic\":\"owls\"}", awaitLast(-10, "Owls").getString("payload"));
        }
    }
}
