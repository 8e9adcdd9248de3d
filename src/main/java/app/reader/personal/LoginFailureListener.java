/*
 * A login status callback that handles success and failure the same way: it turns off the app's
 * auto-login flag and schedules the idle check. With the flag cleared, the next AutoLoginRunner
 * run skips the auto-login check and goes straight to scheduling.
 */
package app.reader.personal;

import com.duokan.reader.DkApp;

import app.login.core.Account2;
import app.login.core.Account2.StatusCallback;

class LoginFailureListener implements StatusCallback {
    final AutoLoginCallback callback;

    LoginFailureListener(AutoLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Account2 account) {
        DkApp.get().setAutoLogin(false);
        this.callback.runner.scheduleIdleCheck();
    }

    @Override
    public void onFailure(Account2 account, String message) {
        DkApp.get().setAutoLogin(false);
        this.callback.runner.scheduleIdleCheck();
    }
}
