package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One section of the mini app catalog (apps.getVkApps): its id, title and apps.
 */
public class VkAppEntry {
    public String id;
    public String title;
    public List<VkApp> items = new ArrayList<>();

    public VkAppEntry(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        JSONArray apps = json.optJSONArray("items");
        for (int i = 0; apps != null && i < apps.length(); i++)
            items.add(new VkApp(apps.optJSONObject(i)));
    }
}
