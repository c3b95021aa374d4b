/*
 * Builds a message link attachment from a URL through the share.php url_attachment page. Before
 * sending, onRequestSync makes sure the account has a share hash, fetching it from ImInitRequest's
 * init data when none is stored. If the site redirects, onRedirect follows it by hand with the
 * session cookie and parses the final page; otherwise parseResponse parses the direct reply. Both
 * paths fill the attachment field through parseAttachment, and getAttachment returns a value set
 * during a redirect without parsing again.
 */
package unnamed;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.SiteRequest;

public class ShareLinkRequest extends SiteRequest {

    /**
     * Each pattern captures its first group lazily: the argument of parent.onUploadDone, a form
     * action, and the values of the hidden _query and _index inputs.
     */
    private static final Pattern uploadDonePattern = Pattern.compile("parent\\.onUploadDone\\((.*?)\\);");
    private static final Pattern actionPattern = Pattern.compile("action=\"(.*?)\"");
    private static final Pattern queryPattern = Pattern.compile("name=\"_query\" value=\"(.*?)\"");
    private static final Pattern indexPattern = Pattern.compile("name=\"_index\" value=\"(.*?)\"");
    /**
     * Shared by all instances and bumped on each construction, so successive requests send index
     * 0, 1, 2 and so on.
     */
    private static int requestIndex = 0;
    /**
     * Filled by parseAttachment; it stays null when no reply holds a recognised onUploadDone
     * payload.
     */
    private LinkAttachment attachment;

    public ShareLinkRequest(String url) {
        super("share.php?act=url_attachment");
        param("index", requestIndex++);
        param("url", url);
        param("to_mail", 1);
        param("from", "im");
    }

    @Override
    public Object parseResponse(Object output) throws JSONException {
        return getAttachment(output);
    }

    /**
     * Returns an empty string when the pattern does not match, so callers always get a non-null
     * piece.
     */
    private static String findGroup(String data, Pattern pattern) {
        Matcher m = pattern.matcher(data);
        if (m.find())
            return m.group(1);
        return "";
    }

    /**
     * Fetches the redirect target, takes its Location header or builds an address from the page
     * form, then fetches that address with the session cookie and parses the page into attachment.
     * IO and JSON errors are printed and swallowed, leaving attachment as it was, and the method
     * returns false in every case.
     */
    @Override
    public boolean onRedirect(String url) {
        OkHttpClient client = APIExecutor.getClient();
        try {
            SessionLoader.Credentials credentials = AccountManager.getCurrentAccount().credentials;
            Response redirect = client.newCall(new Request.Builder().url(url).build()).execute();
            url = redirect.header("location");
            // no location header: build the target from the form on the page
            if (url == null || url.isEmpty()) {
                String preview = redirect.body().string();
                // Example: action x, query q and index 3 give x&_query=q&_index=3; a piece that is
                // not found becomes empty.
                url = findGroup(preview, actionPattern) + "&_query=" +
                        findGroup(preview, queryPattern) + "&_index=" +
                        findGroup(preview, indexPattern);
            }
            // Only this second request carries the session cookie read above; the first fetch
            // sends no credentials.
            Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("user-agent", "Chrome/74.0.3729.169")
                    .addHeader("cookie", "remixsid=" + credentials.remixsid)
                    .addHeader("cookie", "remixforce_full=2")
                    .build()).execute();
            parseAttachment(response.body().string());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The payload is a JSON array whose first string selects the kind; other kinds, or text with
     * no onUploadDone call, leave attachment unchanged.
     */
    private void parseAttachment(String result) throws JSONException {
        Matcher m = uploadDonePattern.matcher(result);
        if (m.find()) {
            JSONArray array = new JSONArray(m.group(1));
            switch (array.getString(0)) {
                case "share":
                    // The second element is split on underscore into two integers, so 12_34 gives
                    // 12 and 34; fewer parts or non-numeric parts throw.
                    String[] ids = array.getString(1).split("_");
                    JSONObject preview = array.getJSONObject(2);
                    attachment = new LinkAttachment(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
                    attachment.url = preview.getString("url");
                    attachment.title = preview.getString("title");
                    attachment.description = preview.optString("description");
                    // Only the first image, when there is one, becomes a single-size Photo.
                    if (preview.has("images") && preview.optJSONArray("images").length() > 0) {
                        attachment.photo = new Photo();
                        attachment.photo.sizes.add(new Photo.PhotoSize(preview.getJSONArray("images").getString(0)));
                    }
                    break;
                case "video":
                    String videoId = array.getString(1);
                    JSONObject editable = array.getJSONObject(2).getJSONObject("editable");
                    attachment = new LinkAttachment();
                    // The id is prefixed with video, so 5_6 becomes video5_6; the description
                    // falls back to the video string resource when platform is missing.
                    attachment.customId = "video" + videoId;
                    attachment.title = editable.getString("name");
                    attachment.description = editable.optString("platform", SVApp.instance.getResources().getString(R.string.video));
                    break;
            }
        }
    }

    /**
     * Parses the raw reply only when no attachment was set during a redirect.
     */
    public LinkAttachment getAttachment(Object result) throws JSONException {
        if (attachment == null)
            parseAttachment((String) result);
        return attachment;
    }

    /**
     * The share hash is fetched with a blocking ImInitRequest only while the credentials hold
     * none; a missing share_timehash is stored as an empty string, which is non-null and so is
     * reused on later calls.
     */
    @Override
    protected void onRequestSync() throws IOException, JSONException {
        SessionLoader.Credentials credentials = AccountManager.getCurrentAccount().credentials;
        if (credentials.shareTimehash == null) {
            credentials.shareTimehash = ((JSONObject) new ImInitRequest().execSync()).optString("share_timehash");
            param("hash", credentials.shareTimehash);
        } else {
            param("hash", credentials.shareTimehash);
        }
    }
}
