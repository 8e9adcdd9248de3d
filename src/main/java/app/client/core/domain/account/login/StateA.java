package app.client.core.domain.account.login;

import app.login.core.SyncContext;

/** The network step of the system account's sign-in: {@link NetworkLoginFlow}. */
public class StateA extends NetworkLoginFlow {
    public StateA(SyncContext account, LoadCallback host) {
        // Adds no behaviour of its own.
        super(account, host);
    }
}
