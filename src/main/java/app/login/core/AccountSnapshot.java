package app.login.core;

/**
 * An account as it was when a piece of work began, so that the work goes on for that account even
 * if the user signs in or out meanwhile.
 */
public class AccountSnapshot {
    private final String key;

    public AccountSnapshot(AccountKind account) {
        this.key = account == null ? "" : account.getKey();
    }

    public String getKey() {
        return key;
    }

    public boolean isEmpty() {
        return key == null || key.isEmpty();
    }
}
