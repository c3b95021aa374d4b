/*
 * Calls apps.getVkApps and wraps each object of the array reply in a VkAppEntry, collecting them
 * in reply order inside a VkAppList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetVkAppsRequest extends ApiRequest {
    public GetVkAppsRequest() {
        super("apps.getVkApps");
    }

    @Override
    public Object parseResponse(Object response) {
        return parseVkApps(response);
    }

    public VkAppList parseVkApps(Object response) {
        JSONArray res = (JSONArray) response;
        VkAppList list = new VkAppList();
        for (int i = 0; i < res.length(); i++)
            list.apps.add(new VkAppEntry(res.optJSONObject(i)));
        return list;
    }

    /**
     * A non-static inner class, so each list instance is tied to the request that created it.
     */
    public class VkAppList {
        public List<VkAppEntry> apps = new ArrayList<>();
    }
}
