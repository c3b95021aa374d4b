/*
 * Builds an a_change_caccess request granting (1) or removing (0) a member's chat access;
 * needsHash makes ImRequest attach the peer's hash first.
 */
package unnamed;

public class ChangeAccessRequest extends ImRequest<Void> {
    @Override
    protected boolean needsHash() {
        return true;
    }

    public ChangeAccessRequest(int peerId, int userId, boolean access) {
        super("a_change_caccess", peerId);
        param("member_id", userId);
        param("access", access ? 1 : 0);
        param("peer_id", peerId);
    }
}
