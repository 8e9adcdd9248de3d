/*
 * Checks whether login can go on from the current top activity, then either finishes or runs a
 * merge confirmation. notifyResult fails with an empty message when there is no top activity, no
 * page host or no ReaderFeature. It succeeds at once when AccountManager has no pending account
 * id; otherwise it registers the merge flow as a lifecycle monitor and starts it. onSuccess moves
 * the host to its chat session and onFailure moves it to the result state with the message; both
 * unregister the merge flow.
 */
package app.client.core.domain.account.login;

import android.app.Activity;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.StatusCallback;
import app.reader.core.ui.ReaderFeature;
import account.login.MergeConfirmFlow;
import account.login.MergeFlow;

public class LoginCheckFlow implements StatusCallback, FeatureHost {
    private final Account2 owner;
    private final LoginFlowHost target;
    private final MergeFlow flow;

    public LoginCheckFlow(Account2 account, LoginFlowHost target2) {
        this.owner = account;
        this.target = target2;
        // The merge flow is bound to the activity on top when this object is built, not when
        // notifyResult runs.
        this.flow = new MergeConfirmFlow(DkApp.get().getTopActivity(), this.owner, this);
    }

    @Override
    public void notifyResult() {
        Activity activity = DkApp.get().getTopActivity();
        if (activity == null) {
            onFailure(this.owner, "");
            return;
        }
        framework.page.FeatureHost page = framework.page.FeatureHost.getInstance(activity);
        if (page == null) {
            onFailure(this.owner, "");
            return;
        }
        ReaderFeature accountFeature = (ReaderFeature) page.queryFeature(ReaderFeature.class);
        if (accountFeature == null) {
            onFailure(this.owner, "");
        } else if (TextUtils.isEmpty(AccountManager.getInstance().getPendingAccountId())) {
            onSuccess(this.owner);
        } else {
            DkApp.get().addActivityLifecycleMonitor(this.flow);
            this.flow.start();
        }
    }

    @Override
    public void onSuccess(Account2 account) {
        this.target.setState(this.target.getStateC());
        DkApp.get().removeActivityLifecycleMonitor(this.flow);
    }

    @Override
    public void onFailure(Account2 account, String message) {
        LoginResult result = this.target.getResult();
        result.setMessage(message);
        this.target.setState(result);
        DkApp.get().removeActivityLifecycleMonitor(this.flow);
    }
}
