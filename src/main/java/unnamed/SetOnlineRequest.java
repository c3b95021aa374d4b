/*
 * Sends account.setOnline with no parameters and a Void result type.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetOnlineRequest extends ApiRequest<Void> {
    public SetOnlineRequest() {
        super("account.setOnline");
    }
}
