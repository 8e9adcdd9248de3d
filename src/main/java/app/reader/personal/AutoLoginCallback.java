/*
 * Receives the result of the auto-login check and registers a LoginFailureListener with
 * AccountManager, but only when the result is true and sync is either absent or enabled.
 */
package app.reader.personal;

import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.pdf.core.callback.ResultCallback;

class AutoLoginCallback implements ResultCallback {
    final AutoLoginRunner runner;
    final SyncContext syncContext;

    AutoLoginCallback(AutoLoginRunner runner, SyncContext syncContext) {
        this.runner = runner;
        this.syncContext = syncContext;
    }

    public void onResult(Boolean result) {
        // When the result is false or the SyncContext is disabled, nothing is registered, so no
        // idle check is scheduled along this path.
        if (result) {
            if (this.syncContext == null || this.syncContext.isEnabled())
                AccountManager.getInstance().register(new LoginFailureListener(this));
        }
    }

    @Override
    public void run(Object result) {
        onResult((Boolean) result);
    }
}
