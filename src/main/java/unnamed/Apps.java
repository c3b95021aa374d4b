/*
 * Loads the settings apps section, unwraps the HTML from a JSON payload and scrapes one App per
 * app block. The id, image, name and data matchers advance together per block. The remove-link
 * matcher is kept in step separately because only some apps have a remove link. needsHash makes
 * SettingsRequest add the settings hash first.
 */
package unnamed;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Apps extends SettingsRequest {
    private static final Pattern appIdPattern = Pattern.compile("<div id=\"app(.*?)\"");
    private static final Pattern imagePattern = Pattern.compile("\"app_settings_image\">.*?<img src=\"(.*?)\"\\/>");
    private static final Pattern namePattern = Pattern.compile("<div class=\"app_settings_name\">(.*?)<\\/div>");
    private static final Pattern dataPattern = Pattern.compile("<div class=\"app_settings_data\">(.*?)<\\/div>");
    private static final Pattern removePattern = Pattern.compile("onclick=\"Settings\\.removeApp\\((\\d*), '(.*?)'\\);\"");

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseApps(response);
    }

    public Apps() {
        super("apps");
    }

    public List<App> parseApps(Object response) throws JSONException {
        String fullResponse = ((String) response).substring(4); // да, тут лишние 4 символа с началом.
        // The markup is the second element of the second element of "payload", as in
        // payload[1][1].
        JSONArray raw = new JSONObject(fullResponse).getJSONArray("payload");
        String html = raw.getJSONArray(1).getString(1);
        Matcher idMatcher = appIdPattern.matcher(html);
        Matcher imageMatcher = imagePattern.matcher(html);
        Matcher nameMatcher = namePattern.matcher(html);
        Matcher dataMatcher = dataPattern.matcher(html);
        Matcher removeMatcher = removePattern.matcher(html);
        List<App> apps = new ArrayList<>();
        boolean skipFind = false;
        // One App per "app<id>" div; the image, name and data matchers each take their next match,
        // so every block must contain all three.
        while (idMatcher.find()) {
            imageMatcher.find();
            nameMatcher.find();
            dataMatcher.find();
            // The remove matcher is advanced only when the previous app did not leave an
            // unconsumed match behind. For example, take apps 10, 20 and 30 where only 20 and 30
            // are removable. App 10 finds the link for 20, which does not match, so the link is
            // kept. App 20 reuses it without calling find. App 30 finds its own link.
            boolean hasRemoveMatch = skipFind || removeMatcher.find();
            skipFind = false;
            App app = new App();
            // The id pattern captures any text up to the quote, so a non-numeric id makes parseInt
            // throw NumberFormatException.
            app.appId = Integer.parseInt(idMatcher.group(1));
            app.imageUrl = imageMatcher.group(1);
            // Html.fromHtml turns the name and data markup into styled text, which is why those
            // fields are CharSequence.
            app.name = Html.fromHtml(nameMatcher.group(1));
            app.data = Html.fromHtml(dataMatcher.group(1));
            // A link whose app id differs belongs to a later app, so this app gets no hash and the
            // match is saved for the next iteration. When find fails, removeHash stays null.
            if (hasRemoveMatch && !Objects.equals(removeMatcher.group(1), String.valueOf(app.appId))) {
                skipFind = true;
                app.removeHash = null;
            } else if (hasRemoveMatch) {
                app.removeHash = removeMatcher.group(2);
            }
            apps.add(app);
        }
        ((ArrayList) apps).trimToSize();
        return apps;
    }

    @Override
    protected boolean needsHash() {
        return true;
    }

    public static class App {
        public CharSequence name, data;
        public int appId;
        public String imageUrl, removeHash;
        public boolean removable;
    }
}
