/*
 * Holds one note, built either empty for the current account or from a notes.getById JSON object,
 * whose HTML text stripMarkup reduces to displayText.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Note {

    public int id;
    public int ownerId;
    public int commentCount;
    public String wikiText;
    public long date;
    public String title;
    public String text;
    public String viewUrl;
    public CharSequence displayText;
    private static final Pattern DIV_PATTERN = Pattern.compile("<div.*?>|<!--.*?-->|<\\/div>");
    private static final Pattern LINK_PATTERN = Pattern.compile("<a.*?href=\"(.*?)\">(.*?)<\\/a>");

    /**
     * Empty note: id -1, owned by the current account, dated now in Unix seconds (milliseconds /
     * 1000).
     */
    public Note() {
        id = -1;
        ownerId = AccountManager.getCurrentId();
        wikiText = "";
        title = "";
        date = System.currentTimeMillis() / 1000;
    }

    public Note(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        commentCount = o.optInt("comments");
        date = o.optLong("date");
        title = o.optString("title");
        text = o.optString("text");
        viewUrl = o.optString("view_url");
        wikiText = o.optString("text_wiki");
        // Strip divs and HTML comments, replace links with their URLs
        displayText = stripMarkup(text);
    }

    private CharSequence stripMarkup(String input) {
        // replaceAll runs on the first match and removes every div tag and HTML comment in one
        // pass.
        Matcher m = DIV_PATTERN.matcher(input);
        while(m.find()) {
            input = m.replaceAll("");
        }
        m = LINK_PATTERN.matcher(input);
        // Each anchor is replaced by its href, so <a href="u">t</a> becomes u; String.replace
        // swaps every identical copy at once.
        while(m.find()) {
            input = input.replace(m.group(), m.group(1));
        }
        return input;
    }

}
