/*
 * Holds one mini app read from a JSON object and carries it between Android components as a
 * Parcelable. The JSON constructor fills the fields with opt getters, so absent keys leave 0,
 * false, an empty title or null. The Parcel constructor must read the fields back in exactly the
 * order writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A mini app as apps.get (extended) returns it; url is the embedded URL when the request asked
 * for one, else the app's page.
 */
public class VkApp implements Parcelable {
    public int id;
    public String title;
    public String icon;
    public String url;
    public String webViewUrl;
    public boolean inMenu;
    public boolean installed;

    public VkApp(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        icon = json.optString("icon_150", null);
        webViewUrl = json.optString("webview_url", null);
        JSONObject embed = json.optJSONObject("embed");
        url = embed != null ? embed.optString("view_url", null) : null;
        // With no embed object or no view_url, url falls back to the app's page built from the id
        // (id 123 gives a path ending in app123), so url is never null after this line.
        if (url == null) url = "https://vk.com/app" + id;
        inMenu = json.optBoolean("is_in_menu");
        installed = json.optBoolean("installed");
    }

    /**
     * Mirrors writeToParcel field by field; each boolean travels as one byte, 1 for true and 0 for
     * false.
     */
    protected VkApp(Parcel in) {
        id = in.readInt();
        title = in.readString();
        icon = in.readString();
        url = in.readString();
        webViewUrl = in.readString();
        inMenu = in.readByte() != 0;
        installed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(webViewUrl);
        dest.writeByte((byte) (inMenu ? 1 : 0));
        dest.writeByte((byte) (installed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VkApp> CREATOR = new Creator<VkApp>() {
        @Override
        public VkApp createFromParcel(Parcel in) {
            return new VkApp(in);
        }

        @Override
        public VkApp[] newArray(int size) {
            return new VkApp[size];
        }
    };
}
