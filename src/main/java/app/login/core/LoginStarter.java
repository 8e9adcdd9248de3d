package app.login.core;

import com.duokan.reader.DkApp;

import app.reader.core.async.ResultCallback;
import app.account.visibility.AccountManagerFacade;
import app.reader.domain.service.account.flow.LoginFlow;

public class LoginStarter implements Job {
    final LoginParams params;
    final Account2.StatusCallback callback;

    LoginStarter(LoginParams params, Account2.StatusCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void start() {
        AccountManagerFacade.getInstance(DkApp.get()).checkLoginState(new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean loginSuccess) {
                if (!loginSuccess) {
                    callback.onFailure(params, "");
                    return;
                }

                new LoginFlow(params, callback).start();
            }
        });
    }
}
