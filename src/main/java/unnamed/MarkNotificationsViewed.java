package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Marks every notification as viewed, which clears the unread badge on the server.
 */
public class MarkNotificationsViewed extends ApiRequest<Void> {
    public MarkNotificationsViewed() {
        super("notifications.markAsViewed");
    }
}
