/*
 * Base for requests to al_im.php that carry act, peer and chat for one peer id. Before sending, a
 * subclass whose needsHash returns true gets a per-peer hash: it comes from the current account's
 * credentials cache, or is fetched with a blocking ImStartRequest and stored there.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;

import ru.quavorio.sovalite.core.api.SiteRequest;

public abstract class ImRequest<T> extends SiteRequest<T> {
    private int peerId;

    public ImRequest(String act, int peerId) {
        super("al_im.php");
        this.peerId = peerId;
        param("act", act);
        param("peer", peerId);
        param("chat", peerId);
        param("al", 1);
        param("im_v", 2);
    }

    @Override
    protected void onRequestSync() throws IOException, JSONException {
        if (needsHash()) {
            SessionLoader.Credentials credentials = AccountManager.getCurrentAccount().credentials;
            // The start request runs only while no hash is cached for this peer, so later hashed
            // requests for the same peer reuse the stored value.
            if (credentials.imHashes.get(peerId, null) == null) {
                ImStartRequest.StartResult startResult = (ImStartRequest.StartResult) new ImStartRequest(peerId).execSync();
                credentials.imHashes.put(peerId, startResult.hash);
            }
            param("hash", credentials.imHashes.get(peerId));
        }
    }

    /**
     * Default for plain requests; hashed subclasses override it to return true.
     */
    protected boolean needsHash() {
        return false;
    }
}
