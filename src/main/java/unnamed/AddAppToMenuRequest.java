/*
 * Sends apps.addToMenu for the given app id, with Void as the result type.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AddAppToMenuRequest extends ApiRequest<Void> {
    public AddAppToMenuRequest(int id) {
        super("apps.addToMenu");
        param("app_id", id);
    }
}
