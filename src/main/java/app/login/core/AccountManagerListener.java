package app.login.core;

/** Hears the answer to {@link AccountManager#queryAccount}. */
public interface AccountManagerListener {
    /**
     * Called with the account that was queried.
     */
    void onQueryAccountOk(Account2 account2);

    /**
     * Called with the account that was queried and the reason the query failed.
     */
    void onQueryAccountError(Account2 account2, String reason);
}
