/*
 * Posts the join action to al_apps.php for the given app id and hash, sending restore as 1 or 0.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class JoinAppRequest extends SiteRequest<Void> {
    public JoinAppRequest(String hash, int id, boolean restore) {
        super("al_apps.php");
        param("act", "join");
        param("al", 1);
        param("restore", restore ? 1 : 0);
        param("id", id);
        param("hash", hash);
    }
}
