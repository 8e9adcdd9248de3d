package app.login.core;

import java.util.LinkedHashMap;

/**
 * The accounts that the app knows, one for each kind; until one signs in, the local account stands.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private final LinkedHashMap<Class<? extends AccountKind>, AccountKind> accounts = new LinkedHashMap<>();

    private AccountManager() {
        accounts.put(AccountKind.class, new AccountKind.Impl());
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /** True when an account is signed in (one with a key). */
    public synchronized boolean isEnabled() {
        for (AccountKind account : accounts.values()) {
            if (!account.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The signed-in account's id (its key), or "" while nobody is signed in. */
    public synchronized String getUserId() {
        for (AccountKind account : accounts.values()) {
            if (!account.isEmpty()) {
                return account.getKey();
            }
        }
        return "";
    }

    public String getAccountId() {
        return getUserId();
    }

    public synchronized <T extends AccountKind> T getAccount(Class<T> kind) {
        for (AccountKind account : accounts.values()) {
            if (kind.isInstance(account)) {
                return kind.cast(account);
            }
        }
        return null;
    }
}
