/*
 * Drives the merge decision after login. start queries the merge state; when merging is allowed,
 * onDecide checks the login state directly, otherwise it shows the dialog from the factory. OK
 * shows the loading dialog and runs the same check, while subclasses handle No. The check ends in
 * onComplete, which refreshes the SyncContext account on systems no lower than Q and reports
 * onSuccess, or onFailure, which reports failure; both dismiss the loading dialog. When the main
 * activity stops, the pending dialog is dismissed and failure is reported.
 */
package account.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import app.reader.ui.widget.ProgressDialog2;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.login.core.StatusCallback;
import app.login.core.SyncContext;
import app.reader.res.AppResources;
import app.reader.core.lifecycle.ActivityCallbacks;
import android.app.Dialog;
import app.reader.ui.widget.DialogListener;

public abstract class MergeFlow
        implements ActivityCallbacks, DialogListener, LoginCallback
{
    protected final Context context;
    /**
     * Package-private so AutoLoginMergeFlow.onNo can clear this account's session.
     */
    final Account2 account;
    /**
     * Holds the factory's dialog, which is null when no activity was on top; it is dismissed when
     * the main activity stops.
     */
    private Dialog pendingDialog;
    private final LoginStateChecker stateChecker;
    /**
     * Null when no activity was on top at construction, so every use checks for null.
     */
    private final ProgressDialog2 loadingDialog;
    private final MergeDialogFactory dialogFactory;
    private final StatusCallback callback;

    MergeFlow( Context context, Account2 account, StatusCallback callback, MergeDialogFactory dialogFactory )
    {
        this.context = context;
        this.account = account;
        this.callback = callback;
        this.stateChecker = new LoginStateChecker();

        if (DkApp.get().getTopActivity() == null)
            this.loadingDialog = null;
        else
        {
            this.loadingDialog = new ProgressDialog2(DkApp.get().getTopActivity());
            this.loadingDialog.setMessage(context.getString(AppResources.StringRes.account__shared__duokan_logging_in));
        }

        this.dialogFactory = dialogFactory;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Class mainActivityClass = DkApp.get().getMainActivityClass();

        // Only a stopped main activity ends the flow; stops of other activities are ignored.
        if (!mainActivityClass.isInstance(activity))
            return;

        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }

        // Failure is reported before the loading dialog is hidden.
        onFailure();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCancel(Dialog dialog)
    {
    }


    @Override
    public void onComplete(boolean success) {
        // The SyncContext refresh runs asynchronously and its errors are ignored; onSuccess below
        // does not wait for it.
        if (success && ReaderEnv.get().systemNoLessThanQ())
        {
            (AccountManager.getInstance())
                    .queryAccount(SyncContext.class, new AccountManager.AccountManagerListener()
                    {
                        @Override
                        public void onQueryAccountError(Account2 queriedAccount, String message)
                        {
                        }


                        @Override
                        public void onQueryAccountOk(Account2 queriedAccount)
                        {
                            ((SyncContext)queriedAccount).refresh();
                        }
                    });
        }


        // The account goes to onSuccess even when success is false, for example after an unbound
        // check or MergeConfirmFlow's No.
        callback.onSuccess(account);

        if (loadingDialog != null)
            loadingDialog.dismiss();

    }

    @Override
    public void onDecide(boolean mergeAllowed) {
        // The loading dialog is hidden before either branch, since the next step is either a
        // dialog or another check.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (mergeAllowed) {
            stateChecker.checkLoginState(this);
        }
        else {
            // This flow is the listener, so the dialog's OK, No and cancel come back to it.
            pendingDialog = dialogFactory.createDialog(AccountManager.getInstance().getLoginRequest(), this);
            return;
        }

    }

    @Override
    public void onFailure() {
        // Failure is always reported with an empty message.
        callback.onFailure(account, "");

        if (loadingDialog != null)
            loadingDialog.dismiss();
    }


    @Override
    public void onOk(Dialog dialog) {
        if (loadingDialog != null) {
            // The loading dialog stays up during the check until onComplete or onFailure hides it.
            loadingDialog.show();
        }
        stateChecker.checkLoginState(this);
    }

    public void start()
    {
        // The merge query's result returns through onDecide or onComplete.
        stateChecker.queryMergeState(this);
    }
}
