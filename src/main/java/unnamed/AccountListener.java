package unnamed;

/**
 * Told on the main thread when the current account changes.
 */
public interface AccountListener {
    void onAccountChanged(AccountInfo from, AccountInfo to);
}
