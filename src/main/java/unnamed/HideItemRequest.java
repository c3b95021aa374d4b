package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Hides a notification; the payload is the one its "hide_item" menu button carries.
 */
public class HideItemRequest extends ApiRequest<Void> {
    public HideItemRequest(String payload) {
        super("notifications.hide");
        param("payload", payload);
    }
}
