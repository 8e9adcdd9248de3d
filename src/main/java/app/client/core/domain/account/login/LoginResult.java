/*
 * Final failure state: entering it passes the stored account and message to the callback's
 * onFailure, and does nothing when the callback is null.
 */
package app.client.core.domain.account.login;

import app.login.core.Account2;
import app.login.core.StatusCallback;

public class LoginResult implements FeatureHost {
    private final StatusCallback callback;
    private final Account2 account;
    /**
     * Stays empty until setMessage is called; callers set it just before entering this state.
     */
    private String message = "";

    public LoginResult(Account2 account, StatusCallback callback) {
        this.callback = callback;
        this.account = account;
    }

    @Override
    public void notifyResult() {
        if (this.callback != null) {
            this.callback.onFailure(this.account, this.message);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
