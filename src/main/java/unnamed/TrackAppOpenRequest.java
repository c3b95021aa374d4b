/*
 * Reports that an app was opened, using one execute script that calls stats.trackVisitor and then
 * stats.trackEvents with the events taken from Args.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class TrackAppOpenRequest extends ApiRequest<Void> {
    public TrackAppOpenRequest(int appId) {
        super("execute");
        param("code", "API.stats.trackVisitor({\"app_id\": Args.app_id});" +
                "API.stats.trackEvents({\"events\": Args.events});");
        param("app_id", appId);
        try {
            // The events go out as a JSON string holding an "open_app" event from the app catalog
            // and a duration event of 10, both carrying the app id as a string. A JSONException is
            // swallowed, and in that case the request is sent without "events".
            param("events", new JSONArray()
                    .put(new JSONObject()
                            .put("e", "vk_apps_section")
                            .put("action", "open_app")
                            .put("source", "app_catalog")
                            .put("app_id", String.valueOf(appId))
                    ).put(new JSONObject()
                            .put("e", "vk_apps_section")
                            .put("duration", 10)
                            .put("app_id", String.valueOf(appId))
                    ).toString());
        } catch (JSONException ignored) {
        }
    }
}
