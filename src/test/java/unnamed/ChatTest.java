package unnamed;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiRequest;
import stubserver.StubServer;

/** A chat, opened from its row in the dialogs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChatTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSession.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Anna's dialog with this peer, newest first, as the server holds it. */
    static JSONArray history(int peer) throws Exception {
        JSONObject history = new ApiRequest<JSONObject>("messages.getHistory").param("peer_id", peer).param("count", 50).execSync();
        return history.getJSONArray("items");
    }

    /** Taps the dialog's row and waits for its chat's input. */
    static void open(Shell shell, String row) throws InterruptedException {
        Shell.click(shell.window(row));
        Shell.await(() -> shell.activity.findViewById(R.id.write_bar_input));
        Shell.idle(500);
    }

    static void type(Shell shell, String text) {
        ((EditText) shell.activity.findViewById(R.id.write_bar_input)).setText(text);
    }

    @Test
    public void historyShowsAndTypedTextIsSent() throws Exception {
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Are you there?");
            assertEquals("Vera Smirnova", ((TextView) shell.view(R.id.toolbar_text)).getText().toString());
            type(shell, "");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            type(shell, "Yes, here");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            shell.window("Yes, here");
            type(shell, "And you?");
            Shell.click(shell.activity.findViewById(R.id.item_send));
            shell.window("And you?");
            Shell.await(() -> {
                try {
                    return history(3).length() == 3 ? true : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            JSONArray items = history(3);
            assertEquals("And you?", items.getJSONObject(0).getString("text"));
            assertEquals("Yes, here", items.getJSONObject(1).getString("text"));
        }
    }

    static void send(Shell shell, String text) {
        type(shell, text);
        Shell.click(shell.activity.findViewById(R.id.item_send));
    }

    /** The server's copy of Anna's newest message in this dialog once it holds this text. */
    static JSONObject awaitLast(int peer, String text) throws InterruptedException {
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
        int chat = 2000000001;
        try (Shell shell = new Shell().tab(2)) {
            open(shell, "Weekend trip");
            Shell.click(shell.window("Train at nine"));
            Shell.click(shell.window(R.string.reply));
            send(shell, "Which platform?");
            JSONObject reply = awaitLast(chat, "Which platform?");
            assertEquals("Train at nine", reply.getJSONObject("reply_message").getString("text"));

            Shell.click(shell.window("Which platform?"));
            Shell.click(shell.window(R.string.edit));
            send(shell, "Which platform, Boris?");
            shell.window("Which platform, Boris?");
            awaitLast(chat, "Which platform, Boris?");

            Shell.click(shell.window("Train at nine"));
            Shell.click(shell.window(R.string.pin_message));
            Shell.await(() -> {
                try {
                    JSONObject c = new ApiRequest<JSONObject>("messages.getConversationsById").param("peer_ids", chat).execSync();
                    return c.getJSONArray("items").getJSONObject(0).getJSONObject("chat_settings").has("pinned_message") ? true : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            Shell.click(shell.window("Which platform, Boris?"));
            Shell.click(shell.window(R.string.delete));
            Shell.click(shell.window(R.string.remove_message));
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
            Shell.click(((android.view.View) shell.activity.findViewById(R.id.forward_blurview).getParent()).findViewById(R.id.send_button));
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
}
