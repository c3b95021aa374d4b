/*
 * Exports a conversation to a file on external storage as HTML, JSON or plain text. export picks
 * the format, and a messagesTo* builder turns the (message, sender name) pairs into one string.
 * createFile writes that string under Sova Lite/exportedMessages, naming it after the peer and the
 * current formatted time. It then toasts the path or an error. Every timestamp goes through
 * TimeUtils.getDateFormattedNonRelative with the application instance.
 */
package ru.quavorio.sovalite.utils.generic;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.TimeUtils;

public class ExportMessageHelper {

    /**
     * Produces "[sender] date", the text on the next line, then a blank line separating it from
     * the next entry.
     */
    private static String messageToTxt(Message message, String from) {
        return "[" + from + "] " + TimeUtils.getDateFormattedNonRelative(SVApp.instance, message.date) + "\n"
                + message.text + "\n\n";
    }

    /**
     * The peer name is HTML-escaped before it fills both the title and the heading, so characters
     * such as < or & show as text, not markup.
     */
    private static String htmlHeader(String peerName) {
        String escapedPeerName = peerName == null ? null : TextUtils.htmlEncode(peerName);
        return "<html><header><title>"
                + escapedPeerName + " export</title></header><body><h2>"
                + escapedPeerName + "</h2><h4><i>Message export at "
                + getCurrentTime() + " by Sova Lite</i></h4>";
    }

    private static String htmlFooter() {
        return "</body></html>";
    }

    /**
     * Sender and text are escaped the same way; each message becomes a div with an author line and
     * a body paragraph, styled inline so the file needs no stylesheet.
     */
    private static String messageToHtml(Message message, String from) {
        String escapedFrom = from == null ? null : TextUtils.htmlEncode(from);
        String escapedText = message.text == null ? null : TextUtils.htmlEncode(message.text);
        return "<div class=\"sl-msg-root\" style=\"border-left: 1px solid black; padding-left: 8px; padding-bottom: 4px\">" +
                "<p class=\"sl-author\" style=\"margin-bottom: 0;\"><b>[" + escapedFrom + "]</b> <i>"
                + TimeUtils.getDateFormattedNonRelative(SVApp.instance, message.date) + "</i></p>" +
                "<p class=\"sl-msg\" style=\"margin-top: 0; margin-bottom: 0;\">" + escapedText + "</p></div>";
    }

    /**
     * Wraps the entries between a "= name messages export by Sova Lite =" line and "= End ="; an
     * empty list yields just those two lines.
     */
    private static String messagesToTxt(List<Pair<Message, String>> messageList, String peerName) {
        StringBuilder data = new StringBuilder();
        data.append("= ").append(peerName).append(" messages export by Sova Lite =\n");
        for (Pair<Message, String> pair : messageList)
            data.append(messageToTxt(pair.first, pair.second));
        data.append("= End =");
        return data.toString();
    }

    private static String messagesToHtml(List<Pair<Message, String>> messageList, String peerName) {
        StringBuilder data = new StringBuilder();
        data.append(htmlHeader(peerName));
        for (Pair<Message, String> pair : messageList)
            data.append(messageToHtml(pair.first, pair.second));
        data.append(htmlFooter());
        return data.toString();
    }

    /**
     * org.json drops a key whose value is put as null, so a null peer or text leaves that key out.
     * If building fails, an error toast appears and "[]" is returned, which createFile still
     * writes to disk.
     */
    private static String messagesToJson(List<Pair<Message, String>> messageList, String peerName) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("created_by", "Sova Lite");
            obj.put("peer", peerName);
            obj.put("created_at", getCurrentTime());
            JSONArray messages = new JSONArray();
            for (Pair<Message, String> pair : messageList) {
                JSONObject message = new JSONObject();
                message.put("from", pair.second);
                message.put("text", pair.first.text);
                message.put("id", pair.first.id);
                message.put("from_id", pair.first.fromId);
                message.put("peer_id", pair.first.peerId);
                message.put("date", TimeUtils.getDateFormattedNonRelative(SVApp.instance, pair.first.date));
                messages.put(message);
            }
            obj.put("messages", messages);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_LONG).show();
        }
        return "[]";
    }

    /**
     * Divides by 1000 to pass seconds, the unit this same formatter receives as message.date.
     */
    private static String getCurrentTime() {
        return TimeUtils.getDateFormattedNonRelative(SVApp.instance, System.currentTimeMillis() / 1000L);
    }

    /**
     * Runs synchronously: building, writing and the toast all happen on the calling thread, which
     * Toast.makeText requires to have a Looper.
     */
    public static void export(List<Pair<Message, String>> messages, int type, String peerName) {
        Logger.d("sovalite-export", "Started exporting: " + messages.size() + " messages");
        // 1 - HTML, 2 - JSON, anything else - plain text
        if (type == 1) {
            createFile(messagesToHtml(messages, peerName), "html", peerName);
        } else if (type == 2) {
            createFile(messagesToJson(messages, peerName), "json", peerName);
        } else {
            createFile(messagesToTxt(messages, peerName), "txt", peerName);
        }
    }

    /**
     * mkdirs creates missing folders and its result is not checked, so a failure shows up as an
     * exception when the stream opens. Any exception while writing shows the generic error toast
     * instead of the path. The writer uses the default charset.
     */
    private static void createFile(String data, String ext, String peerName) {
        File toStore = new File(Environment.getExternalStorageDirectory(), "Sova Lite" +
                File.separator + "exportedMessages" + File.separator + peerName +
                "_export_" + getCurrentTime() + "." + ext);
        toStore.getParentFile().mkdirs();
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(toStore));
            writer.write(data);
            writer.close();
            Toast.makeText(SVApp.instance, SVApp.instance.getResources().getString(R.string.export_done) +
                    " (" + toStore.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_LONG).show();
        }
    }
}
