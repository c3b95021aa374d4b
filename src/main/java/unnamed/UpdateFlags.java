/*
 * Sends the a_update_flags action with a flags value for one conversation peer, and marks this
 * action as needing a hash.
 */
package unnamed;

public class UpdateFlags extends ImRequest<Void> {

    public UpdateFlags(int peerId, int flags) {
        super("a_update_flags", peerId);
        param("flags", flags);
    }

    @Override
    protected boolean needsHash() {
        return true;
    }
}
