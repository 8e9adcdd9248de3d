package app.login.core;

import android.text.TextUtils;

/**
 * An account as it was when a piece of work began, so that the work goes on for that account even
 * if the user signs in or out meanwhile.
 */
public class AccountSnapshot {
    /** Nobody signed in. */
    public static final AccountSnapshot EMPTY = new AccountSnapshot(null);

    public final String userId;
    public final String token;
    public final String secret;
    /** The same account's id under the names that callers give it. */
    public final String accountId;
    public final String uuid;
    public final String accountName;
    public final String name;
    public final String sessionToken;
    private final String key;

    /** Nobody signed in. */
    public AccountSnapshot() {
        this(null);
    }

    public AccountSnapshot(Account2 account) {
        // A null account or a null key becomes the empty key, so isEmpty is true for it and two
        // such snapshots match.
        this.key = account == null || account.getKey() == null ? "" : account.getKey();
        this.userId = key;
        // The token is empty when the account has no request env; a null auth token from the env
        // stays null.
        this.token = account == null || account.getRequestEnv() == null ? "" : account.getRequestEnv().getAuthToken();
        this.secret = "";
        this.accountId = key;
        this.uuid = key;
        this.accountName = account == null || account.getAccountName() == null ? "" : account.getAccountName();
        this.name = accountName;
        this.sessionToken = token;
    }

    public String getKey() {
        return key;
    }

    public boolean isEmpty() {
        return key == null || key.isEmpty();
    }

    /** Whether the other snapshot was taken of the same account. */
    public boolean isSameAccount(AccountSnapshot other) {
        // Two snapshots of nobody match, since both keys are empty.
        return other != null && TextUtils.equals(key, other.key);
    }

    public boolean matches(AccountSnapshot other) {
        return isSameAccount(other);
    }

    public boolean isLoggedIn() {
        return !isEmpty();
    }
}
