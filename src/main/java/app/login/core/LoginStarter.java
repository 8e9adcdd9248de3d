/*
 * Job that, when started, asks AccountManagerFacade for the current login state and receives the
 * answer through a ResultCallback. If the check reports no login, the callback gets onFailure with
 * an empty message. Otherwise the same params and callback go to a new PageEntry, which is then
 * started.
 */
package app.login.core;

import com.duokan.reader.DkApp;

import app.account.visibility.AccountManagerFacade;
import app.pdf.core.callback.ResultCallback;

public class LoginStarter implements Job {
    final SyncContext params;
    final Account2.StatusCallback callback;

    LoginStarter(SyncContext params, Account2.StatusCallback callback) {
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

                new PageEntry(params, callback).start();
            }
        });
    }
}
