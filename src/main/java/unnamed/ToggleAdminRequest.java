/*
 * Sends a_toggle_admin for a chat to grant (1) or revoke (0) admin rights for the user id sent as
 * mid; needsHash makes ImRequest attach the peer's hash.
 */
package unnamed;

public class ToggleAdminRequest extends ImRequest<Void> {
    public ToggleAdminRequest(int peerId, int userId, boolean admin) {
        super("a_toggle_admin", peerId);
        param("is_admin", admin ? 1 : 0);
        param("mid", userId);
    }

    @Override
    protected boolean needsHash() {
        return true;
    }
}
