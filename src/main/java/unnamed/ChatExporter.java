/*
 * Turns messages, each paired with its author's display name, into a text, HTML or JSON document
 * and saves it on external storage. exportMessages chooses the format from type: 1 is HTML, 2 is
 * JSON, and anything else is text. A format method builds the whole document as one string, and
 * writeExportFile saves it and reports the path or a generic error in a toast.
 */
package unnamed;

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

public class ChatExporter
{
	private static String formatTextLine(Message2 message, String authorName)
	{
		// Each message becomes a line with the author and time, then the text, then a blank line.
		return "[" + authorName + "] " + TimeFormatUtils.formatAbsoluteTime(SVApp.instance, message.date) + "\n" + message.text + "\n\n";
	}

	private static String htmlHeader(String peerName)
	{
		return "<html>" +
				"<header>" +
				"<title>" +
				escapeHtml(peerName) +
				" export</title>" +
				"</header>" +
				"<body>" +
				"<h2>" +
				escapeHtml(peerName) +
				"</h2>" +
				"<h4><i>Message export at " + currentDateString() + " by Sova Lite</i></h4>";
	}

	private static String htmlFooter()
	{
		return "</body>" +
				"</html>";
	}

	private static String formatHtmlMessage(Message2 message, String authorName)
	{
		// Author and text are escaped, while the formatted time is inserted as it is.
		return "<div class=\"sl-msg-root\" style=\"border-left: 1px solid black; padding-left: 8px; padding-bottom: 4px\"><p class=\"sl-author\" style=\"margin-bottom: 0;\"><b>[" + escapeHtml(authorName) + "]</b> <i>" + TimeFormatUtils.formatAbsoluteTime(SVApp.instance, message.date) + "</i></p>" +
				"<p class=\"sl-msg\" style=\"margin-top: 0; margin-bottom: 0;\">" + escapeHtml(message.text) + "</p></div>";
	}

	// Keeps names and message text from being read as markup; null stays "null"
	private static String escapeHtml(Object value)
	{
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private static String formatTxt(List<Pair<Message2, String>> messages, String peerName)
	{
		// Text exports are framed by a title line naming the peer and an end marker line.
		StringBuilder builder = new StringBuilder("= ");
		builder.append(peerName);
		builder.append(" messages export by Sova Lite =\n");
		for (Pair<Message2, String> message : messages)
		{
			builder.append(formatTextLine(message.first, message.second));
		}
		builder.append("= End =");
		return builder.toString();
	}

	private static String formatHtml(List<Pair<Message2, String>> messages, String peerName)
	{
		StringBuilder builder = new StringBuilder(htmlHeader(peerName));
		for (Pair<Message2, String> message : messages)
		{
			builder.append(formatHtmlMessage(message.first, message.second));
		}
		builder.append(htmlFooter());
		return builder.toString();
	}

	private static String formatJson(List<Pair<Message2, String>> messages, String peerName)
	{
		try
		{
			// The top-level object holds metadata and a "messages" array; each entry has the
			// author name, text, ids and formatted date.
			JSONObject object = new JSONObject();
			object.put("created_by", "Sova Lite");
			object.put("peer", peerName);
			object.put("created_at", currentDateString());

			JSONArray msgs = new JSONArray();

			for (Pair<Message2, String> message : messages)
			{
				JSONObject msg = new JSONObject();
				msg.put("from", message.second);
				msg.put("text", message.first.text);
				msg.put("id", message.first.id);
				msg.put("from_id", message.first.fromId);
				msg.put("peer_id", message.first.peerId);
				msg.put("date", TimeFormatUtils.formatAbsoluteTime(SVApp.instance, message.first.date));
				msgs.put(msg);
			}
			object.put("messages", msgs);

			return object.toString();
		} catch (JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(SVApp.instance, R.string.err_unknown, Toast.LENGTH_LONG).show();
			// After a JSON error the user sees an error toast, but the file is still written and
			// holds "[]".
			return "[]";
		}
	}

	private static String currentDateString()
	{
		// Milliseconds are divided down to seconds before formatting.
		long date_unix = System.currentTimeMillis() / 1000;
		return TimeFormatUtils.formatAbsoluteTime(SVApp.instance, date_unix);
	}

	public static void exportMessages(List<Pair<Message2, String>> messages, int type, String peerTitle)
	{
		Logger.log("sovalite-export", "Started exporting: " + messages.size() + " messages");
		switch (type)
		{
			// Although it comes first, default still matches only values other than 1 and 2.
			default:
				writeExportFile(formatTxt(messages, peerTitle), "txt", peerTitle);
				break;
			case 1:
				writeExportFile(formatHtml(messages, peerTitle), "html", peerTitle);
				break;
			case 2:
				writeExportFile(formatJson(messages, peerTitle), "json", peerTitle);
				break;
		}
	}

	private static void writeExportFile(String contents, String extension, String peerTitle)
	{
		// A separator in the title must not lead the file out of the export folder
		String safeTitle = peerTitle == null ? null : peerTitle.replace(File.separatorChar, '_');
		// The file name is the title, "_export_", the formatted current time and the extension,
		// inside an exportedMessages folder. A null title is written as "null".
		File export = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "exportedMessages" + File.separator + safeTitle + "_export_" + currentDateString() + "." + extension);
		// Creates the folder chain so that the first export can open its file.
		export.getParentFile().mkdirs();
		try
		{
			// Without an explicit charset, the writer uses the platform default encoding.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(export));
			writer.write(contents);
			writer.close();
			// The success toast shows the absolute path so the user can find the file.
			Toast.makeText(SVApp.instance, SVApp.instance.getResources().getString(R.string.export_success) + " (" + export.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
		} catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(SVApp.instance, R.string.err_unknown, Toast.LENGTH_LONG).show();
		}
	}
}
