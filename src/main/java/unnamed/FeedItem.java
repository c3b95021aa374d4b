/*
 * Parses one feed row from JSON into public fields, using only the lenient opt* getters, so
 * missing keys give defaults rather than exceptions. The constructor builds the icon, the texts,
 * an optional tap action and two button lists. Icon, Action and FeedButton are nested parsers that
 * each take their own JSONObject. Callers read the fields directly after construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;

/**
 * One row of the notifications feed: an icon, texts, what a tap does, and its buttons.
 */
public class FeedItem {
    public Icon icon;
    public String title;
    public String subtitle;
    public String badge;
    public Action action;
    public List<FeedButton> buttons = new ArrayList<>();
    public List<FeedButton> menuButtons = new ArrayList<>();

    public FeedItem(JSONObject o) {
        // An Icon is always created, even when "icon" is absent; its constructor then returns
        // early, leaving type "", id 0 and no sizes.
        icon = new Icon(o.optJSONObject("icon"));
        title = o.optString("title");
        // subtitle and badge become null when absent, while title becomes an empty string, because
        // only these two pass a null fallback.
        subtitle = o.optString("subtitle", null);
        badge = o.optString("badge", null);
        // action stays null for rows without an "action" key, so readers must null-check it.
        if (o.has("action"))
            action = new Action(o.optJSONObject("action"));
        parseButtons(o.optJSONArray("buttons"), buttons);
        parseButtons(o.optJSONArray("menu_buttons"), menuButtons);
    }

    /**
     * A null array adds nothing; otherwise each element becomes one FeedButton appended to out in
     * array order.
     */
    private static void parseButtons(JSONArray array, List<FeedButton> out) {
        for (int i = 0; array != null && i < array.length(); i++)
            out.add(new FeedButton(array.optJSONObject(i)));
    }

    public static class Icon {
        public String type = "";
        public int id;
        public List<Photo.PhotoSize> sizes = new ArrayList<>();

        Icon(JSONObject o) {
            if (o == null) return;
            type = o.optString("type");
            id = o.optInt("id");
            JSONArray array = o.optJSONArray("sizes");
            for (int i = 0; array != null && i < array.length(); i++)
                sizes.add(new Photo.PhotoSize(array.optJSONObject(i)));
        }
    }

    public static class Action {
        public String type;
        public String link;
        public String url;
        public Message2 message;
        public String query;
        public String payload;
        public String successMessage;

        Action(JSONObject o) {
            type = o.optString("type");
            // link and url always hold the same string, empty when "url" is missing.
            link = url = o.optString("url");
            if (o.has("message"))
                message = new Message2(o.optJSONObject("message"));
            // query falls back to null, but payload and successMessage fall back to empty strings.
            query = o.optString("query", null);
            payload = o.optString("payload");
            successMessage = o.optString("success_message");
        }
    }

    public static class FeedButton {
        public String style;
        public String title;
        public Action action;
        public String iconName;

        FeedButton(JSONObject o) {
            style = o.optString("style");
            title = o.optString("title");
            // A button with no action object still gets an Action parsed from an empty object, so
            // FeedButton.action is never null; its strings are then empty, query is null and
            // message is null.
            action = new Action(o.optJSONObject("action") != null ? o.optJSONObject("action") : new JSONObject());
            iconName = o.optString("icon");
        }
    }
}
