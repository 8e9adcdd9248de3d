/*
 * Gates login on network availability once the account helper is ready. notifyResult defers its
 * check through runWhenReady; when offline it fails with the no-network string, and otherwise it
 * activates the account helper and moves the host to its D state. onFailure shows a toast for a
 * non-empty message and then enters the host's result state with that message, while onSuccess
 * does nothing.
 */
package app.client.core.domain.account.login;

import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.account.visibility.AccountHelper;
import app.reader.util.net.NetworkMonitor;
import app.reader.ui.widget.ToastUtil;
import app.login.core.Account2;
import app.login.core.StatusCallback;
import app.login.core.SyncContext;
import app.reader.res.AppResources;

public class NetworkLoginFlow implements StatusCallback, FeatureHost {
    private final SyncContext owner;
    private final LoadCallback target;

    public NetworkLoginFlow(SyncContext account, LoadCallback target2) {
        this.owner = account;
        this.target = target2;
    }

    @Override
    public void notifyResult() {
        // Because the check runs inside runWhenReady, the move to the next state may happen after
        // notifyResult has returned.
        AccountHelper.getInstance(DkApp.get(), true).runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
                    NetworkLoginFlow.this.onFailure(NetworkLoginFlow.this.owner,
                            DkApp.get().getString(AppResources.StringRes.report_no_network_error));
                    return;
                }
                AccountHelper.getInstance(DkApp.get().getApplicationContext()).activate();
                NetworkLoginFlow.this.target.setState(NetworkLoginFlow.this.target.getStateD());
            }
        });
    }

    @Override
    public void onSuccess(Account2 account) {
    }

    @Override
    public void onFailure(Account2 account, String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.makeText(DkApp.get(), message, 1).show();
        }
        LoginResult result = this.target.getResult();
        result.setMessage(message);
        this.target.setState(result);
    }
}
