package app.client.core.domain.account.login;

import android.app.Activity;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.client.core.AccountFeature;
import app.login.core.Account2;
import app.login.core.Account2.StatusCallback;
import app.client.core.domain.account.AccountCenter;
import app.client.core.ui.account.flow.LoginFlowBase;
import account.login.MergeConfirmFlow;
import app.client.framework.page.PageHost;
import app.client.framework.page.PageHostProvider;

public class LoginCheckFlow implements StatusCallback, FeatureHost {
    private final Account2 owner;
    private final LoginFlowHost target;
    private final LoginFlowBase flow;

    public LoginCheckFlow(Account2 account, LoginFlowHost target2) {
        this.owner = account;
        this.target = target2;
        this.flow = new MergeConfirmFlow(DkApp.get().getTopActivity(), this.owner, this);
    }

    @Override
    public void notifyResult() {
        Activity activity = DkApp.get().getTopActivity();
        if (activity == null) {
            onFailure(this.owner, "");
            return;
        }
        PageHost page = PageHostProvider.getInstance(activity);
        if (page == null) {
            onFailure(this.owner, "");
            return;
        }
        AccountFeature accountFeature = (AccountFeature) page.queryFeature(AccountFeature.class);
        if (accountFeature == null) {
            onFailure(this.owner, "");
        } else if (TextUtils.isEmpty(AccountCenter.getInstance().getPendingAccountId())) {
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
