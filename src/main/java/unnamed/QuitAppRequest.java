/*
 * Posts the quit action to al_apps.php for the given app id and hash.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class QuitAppRequest extends SiteRequest<Void> {
    public QuitAppRequest(String hash, int id) {
        super("al_apps.php");
        param("act", "quit");
        param("al", 1);
        param("id", id);
        param("hash", hash);
    }
}
