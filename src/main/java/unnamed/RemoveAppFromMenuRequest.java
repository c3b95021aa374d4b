/*
 * Sends apps.removeFromMenu for the given app id, with Void as the result type.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class RemoveAppFromMenuRequest extends ApiRequest<Void> {
    public RemoveAppFromMenuRequest(int id) {
        super("apps.removeFromMenu");
        param("app_id", id);
    }
}
