/*
 * Sends account.setOffline with no parameters and a Void result type.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetOfflineRequest extends ApiRequest<Void> {
    public SetOfflineRequest() {
        super("account.setOffline");
    }
}
