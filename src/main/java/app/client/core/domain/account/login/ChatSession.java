package app.client.core.domain.account.login;

import app.login.core.Account2;
import app.login.core.StatusCallback;

/** The last state of a sign-in that worked: the caller hears that the account is signed in. */
public class ChatSession implements FeatureHost {
    private final Account2 account;
    private final StatusCallback callback;

    public ChatSession(Account2 account, StatusCallback callback) {
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void notifyResult() {
        // With no callback, a successful sign-in ends unheard.
        if (this.callback != null) {
            this.callback.onSuccess(this.account);
        }
    }
}
