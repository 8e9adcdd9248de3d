/*
 * A merge flow whose dialog asks the user to confirm a merge, built on the top activity. The title
 * shows the login request's app key and the prompt shows the user name of the current SyncContext
 * account. OK runs MergeFlow's login-state check; No calls onComplete(false), which in MergeFlow
 * still passes the account to the callback's onSuccess, skipping only the SyncContext refresh.
 */
package account.login;

import android.app.Activity;
import android.content.Context;

import com.duokan.reader.DkApp;

import app.reader.ui.widget.ActionDialog;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.login.core.StatusCallback;
import app.login.core.FileEntry;
import app.login.core.SyncContext;
import app.reader.res.AppResources;
import android.app.Dialog;
import app.reader.ui.widget.DialogListener;

public class MergeConfirmFlow extends MergeFlow
{
    public MergeConfirmFlow( Context context, Account2 account, final StatusCallback callback )
    {
        super(
                context,
                account,
                callback,
                new MergeDialogFactory()
                        {
                            @Override
                            public ActionDialog createDialog( final FileEntry<?> request, final DialogListener listener )
                            {
                                Activity activity = DkApp.get().getTopActivity();

                                // With no activity on top, no dialog is built and null is returned
                                // to MergeFlow.
                                if (activity == null)
                                    return null;

                                // This local comes from the account manager, not from the flow's
                                // own account field, and its user name fills the prompt.
                                final SyncContext account = AccountManager.getInstance().getAccount( SyncContext.class );

                                ActionDialog dialog = new ActionDialog(activity);
                                dialog.setTitleText(
                                        DkApp.get().getString(AppResources.StringRes.account__merge__title, new Object[]{request.getAppKey()})
                                );
                                dialog.setPromptText(
                                        DkApp.get().getString(
                                                AppResources.StringRes.account__merge__prompt,
                                                new Object[]{account.getUserInfo().getName()}
                                        )
                                );
                                dialog.setOkLabel(AppResources.StringRes.account__merge__merge);
                                dialog.setNoLabel(AppResources.StringRes.account__merge__cancel);
                                // Back presses and outside touches cannot close the dialog, so the
                                // user must press OK or No.
                                dialog.setCancelOnBack(false);
                                dialog.setCancelOnTouchOutside(false);
                                dialog.show(listener);

                                return dialog;
                            }
                        }
        );
    }


    @Override
    public void onNo(Dialog dialog)
    {
        // Declining goes to completion with false instead of onFailure, so the callback's
        // onFailure is not called.
        onComplete(false);
    }
}
