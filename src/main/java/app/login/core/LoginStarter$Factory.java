/*
 * Factory whose create method builds a LoginStarter from the given SyncContext and status
 * callback.
 */
package app.login.core;

public class LoginStarter$Factory {
    public LoginStarter create(SyncContext params, Account2.StatusCallback callback) {
        return new LoginStarter(params, callback);
    }
}
