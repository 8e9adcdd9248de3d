/*
 * Turns one account-access query into exactly one call on a VisibilityCheckCallback. The future is
 * obtained in the constructor, and doInBackground only waits on it. onPostExecute, which AsyncTask
 * runs on the UI thread, maps the result's error code to a callback method.
 */
package app.account.visibility;

import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

public class VisibilityTask extends AsyncTask<Void, Void, XmAccountVisibility> {
    private final MiAccountManagerFuture<XmAccountVisibility> visibilityFuture;
    private final VisibilityCheckCallback callback;

    public VisibilityTask(
            VisibilityCheckCallback callback,
            MiAccountManager accountManager
    ) {
        this.callback = callback;
        visibilityFuture = accountManager.canAccessAccount(
                XMPassportSettings.getApplicationContext()
        );
    }

    @Override
    protected XmAccountVisibility doInBackground(Void... voids) {
        try {
            return visibilityFuture.get();
        } catch (Throwable e) { }
        return null;
    }

    @Override
    protected void onPostExecute(XmAccountVisibility visibility) {
        if (visibility != null) {
            switch (visibility.errorCode) {
                case ERROR_NONE:
                    if (visibility.visible) {
                        callback.onVisibilityConfirmed();
                    } else {
                        callback.onVisibilityDenied();
                    }
                    break;
                case ERROR_NO_ACCOUNT:
                    callback.onNoAccount();
                    break;
                case ERROR_PRE_ANDROID_O:
                    callback.onVisibilityConfirmed();
                    break;
                case ERROR_NOT_SUPPORT:
                    callback.onVisibilityUnsupported();
                    break;
                default:
                    callback.onVisibilityDenied();
                    break;
            }
        } else {
            callback.onVisibilityDenied();
        }
    }
}
