package app.client.core.domain.account.login;

import android.accounts.Account;

import com.duokan.reader.DkApp;

import app.account.visibility.AccountHelper;

/**
 * Looks for the account in the system's store: one there is signed in with (its token next);
 * with none, the user adds one through the system's sign-in screen.
 */
public class SingletonHolder implements FeatureHost {
    private final LoadCallback host;

    public SingletonHolder(LoadCallback host) {
        this.host = host;
    }

    @Override
    public void notifyResult() {
        Account account = AccountHelper.getInstance(DkApp.get(), true).getLastAccount();
        // The last system account is used as it is. With none, state F opens the system's sign-in
        // screen.
        if (account != null) {
            this.host.setKey(account.name);
            this.host.setState(this.host.getStateE());
        } else {
            this.host.setState(this.host.getStateF());
        }
    }
}
