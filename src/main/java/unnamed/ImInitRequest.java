/*
 * Fetches the base al_im.php page and extracts the JSON argument of its IM.init call.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ImInitRequest extends ImRequest {
    private static final Pattern initPattern = Pattern.compile("IM\\.init\\((.*?)\\);");

    public ImInitRequest() {
        super(null, 0);
        // Removing the act, chat and peer parameters set by ImRequest leaves only al and im_v in
        // the request.
        getParams().remove("act");
        getParams().remove("chat");
        getParams().remove("peer");
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseInit(response);
    }

    public JSONObject parseInit(Object resp) throws JSONException {
        String response = (String) resp;
        Matcher m = initPattern.matcher(response);
        // The lazy group stops at the first closing parenthesis followed by a semicolon, and each
        // backslash plus character is replaced by that character before parsing; without a match
        // the result is null.
        if (m.find())
            return new JSONObject(m.group(1).replaceAll("\\\\(.)", "$1"));
        return null;
    }
}
