package unnamed;

/**
 * Told on the main thread when the current account changes.
 */
public interface AccountListener {
    void onItemChanged(AccountInfo from, AccountInfo to);
}
