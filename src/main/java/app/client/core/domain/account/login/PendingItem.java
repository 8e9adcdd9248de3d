package app.client.core.domain.account.login;

import app.login.core.SyncContext;

/**
 * The first state: an account that is signed in already goes on to the merge check; else the
 * system's account is looked for (through the network step).
 */
public class PendingItem implements FeatureHost {
    private final SyncContext account;
    private final LoadCallback host;

    public PendingItem(SyncContext account, LoadCallback host) {
        this.account = account;
        this.host = host;
    }

    @Override
    public void notifyResult() {
        // Signed in already: its own key, then the merge check, with no system account needed.
        if (this.account.isEnabled()) {
            this.host.setKey(this.account.getKey());
            this.host.setState(this.host.getStateB());
        } else {
            this.host.setState(this.host.getStateA());
        }
    }
}
