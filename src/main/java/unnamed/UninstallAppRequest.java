/*
 * Sends apps.uninstall for the given app id, with Void as the result type.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class UninstallAppRequest extends ApiRequest<Void> {
    public UninstallAppRequest(int id) {
        super("apps.uninstall");
        param("app_id", id);
    }
}
