/*
 * Receives the account when signing in succeeds, or the account and a reason when it fails.
 */
package app.login.core;

public interface StatusCallback {
    void onSuccess(Account2 account2);
    void onFailure(Account2 account2, String reason);
}
