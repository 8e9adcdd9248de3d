/*
 * Signs the account in through a SyncContext. notifyResult requests the login on a background
 * thread with the host's key. The login callbacks then set the host's next state on the UI thread:
 * getStateB on success, or the host's result carrying the reason on error.
 */
package app.client.core.domain.account.login;

import com.duokan.reader.DkApp;

import app.login.core.SyncContext;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;

/**
 * Fetches the service token of the system's account (off the main thread) and signs the Xiaomi
 * account in with it; then the merge check.
 */
public class DownloadServiceApi implements FeatureHost, SyncContext.Listener {
    private final SyncContext account;
    private final LoadCallback host;

    public DownloadServiceApi(SyncContext account, LoadCallback host) {
        this.account = account;
        this.host = host;
    }

    @Override
    public void notifyResult() {
        final String key = this.host.getKey();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The listener passed here is this object, so onLoginOk or onLoginError follows.
                account.requestLogin(DkApp.get(), key, DownloadServiceApi.this);
            }
        });
    }

    @Override
    public void onLoginOk(SyncContext account) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                host.setState(host.getStateB());
            }
        });
    }

    @Override
    public void onLoginError(SyncContext account, final String reason) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                // The reason is set on the host's result before that result becomes the state.
                LoginResult result = host.getResult();
                result.setMessage(reason);
                host.setState(result);
            }
        });
    }
}
