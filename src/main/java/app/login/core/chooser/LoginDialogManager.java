/*
 * Process-wide gate that keeps at most one choose-login dialog open through show2. Each caller's
 * callback is queued, and the manager itself serves as the dialog's callback. The single outcome
 * therefore reaches every queued callback, after which the queue is emptied. The manager also
 * watches activity lifecycles and drops its state once no managed activity is left.
 */
package app.login.core.chooser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.duokan.reader.DkApp;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.reader.core.lifecycle.ActivityCallbacks;
import app.login.core.Account2;
import app.cloud.books.PrivilegeManager;
import app.cloud.books.PrivilegeQuota;

public class LoginDialogManager implements ActivityCallbacks, Account2.StatusCallback {
    /**
     * Created eagerly, so the constructor registers with DkApp when the class is first loaded;
     * DkApp.get() must be available by then.
     */
    private static LoginDialogManager INSTANCE = new LoginDialogManager();

    private boolean dialogShowing = false;
    private ConcurrentLinkedQueue<Account2.StatusCallback> pendingCallbacks =
        new ConcurrentLinkedQueue<>();

    private LoginDialogManager() {
        DkApp.get().addActivityLifecycleMonitor(this);
    }

    /**
     * An active privilege quota wins: an active quota with count 5 yields RewardViewFactory(5),
     * and the title goes unused. A null or inactive quota gives a titled LoginViewFactory instead.
     */
    private ChooseLoginDialog.ViewFactory createViewFactory(String title) {
        PrivilegeManager pm = PrivilegeManager.getInstance();
        PrivilegeQuota q = pm.getPrivilegeQuota();
        if (q == null || !q.isActive()) {
            return new LoginViewFactory(title);
        }

        return new ChooseLoginDialog.RewardViewFactory(q.getCount());
    }

    public static LoginDialogManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callback is queued before the showing check, so a call made while the dialog is open
     * only joins the queue. A null callback is not queued but can still open the dialog. For
     * example, caller A opens the dialog, caller B then only queues, and one login result reaches
     * both.
     */
    public synchronized void show2(Context context,
                                   String title,
                                   List<String> loginTypes,
                                   Account2.StatusCallback callback) {
        if (callback != null) {
            pendingCallbacks.add(callback);
        }

        if (dialogShowing) {
            return;
        }

        dialogShowing = true;
        new ChooseLoginDialog(context, createViewFactory(title), loginTypes, this).show();
    }

    @Override
    public void onSuccess(Account2 account) {
        // Cleared before notifying, so a later show2 call opens a fresh dialog.
        dialogShowing = false;

        for (Account2.StatusCallback callback : pendingCallbacks) {
            callback.onSuccess(account);
        }

        pendingCallbacks.clear();
    }

    @Override
    public void onFailure(Account2 account, String msg) {
        dialogShowing = false;

        for (Account2.StatusCallback callback : pendingCallbacks) {
            callback.onFailure(account, msg);
        }

        pendingCallbacks.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Once no managed activity remains, the flag and the queue are reset. Later show2 calls
        // then open a new dialog instead of only queuing behind a flag left true.
        if (DkApp.get().getTopManagedActivity() == null) {
            dialogShowing = false;
            pendingCallbacks.clear();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
