package app.client.core.domain.account.login;

import android.accounts.Account;

import com.duokan.reader.DkApp;

import app.account.visibility.AccountHelper;

/** After the system's sign-in screen: the account that it added is read, then its token fetched. */
public class PageObject implements FeatureHost {
    private final LoadCallback host;

    public PageObject(LoadCallback host) {
        this.host = host;
    }

    @Override
    public void notifyResult() {
        Account account = AccountHelper.getInstance(DkApp.get(), true).getLastAccount();
        // No account added, e.g. the system screen was left: the flow ends with an empty message.
        if (account == null) {
            LoginResult result = this.host.getResult();
            result.setMessage("");
            this.host.setState(result);
            return;
        }
        // The account's name becomes the key that the token fetch uses.
        this.host.setKey(account.name);
        this.host.setState(this.host.getStateE());
    }
}
