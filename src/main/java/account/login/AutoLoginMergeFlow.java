/*
 * A merge flow whose dialog uses the auto-login strings, offering to merge or to switch accounts.
 * The dialog is built on the top activity, with the login request's app key in its title and
 * prompt. Answering No reports failure to the callback, clears the account's session when
 * possible, and starts a fresh login, after a logout first on one device brand.
 */
package account.login;

import android.app.Activity;
import android.content.Context;

import com.duokan.reader.DkApp;

import app.reader.ui.widget.ActionDialog;
import app.login.core.AbstractAccountService;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.login.core.StatusCallback;
import app.login.core.DeviceBrand;
import app.login.core.FileEntry;
import app.reader.res.AppResources;
import android.app.Dialog;
import app.reader.ui.widget.DialogListener;

public class AutoLoginMergeFlow extends MergeFlow
{

    public AutoLoginMergeFlow(Context context, Account2 account, final StatusCallback statusCallback)
    {
        super(
                context,
                account,
                statusCallback,
                new MergeDialogFactory()
                {
                    @Override
                    public ActionDialog createDialog(final FileEntry<?> request, final DialogListener listener)
                    {
                        // With no activity on top, null is returned and no dialog appears;
                        // MergeFlow then keeps null as its pending dialog.
                        final Activity activity = DkApp.get().getTopActivity();

                        if (activity == null)
                            return null;

                        ActionDialog actionDialog = new ActionDialog(activity);
                        actionDialog.setTitleText(DkApp.get().getString(AppResources.StringRes.account__merge__title_auto_login, new Object[] { request.getAppKey() }));

                        // The app key is supplied as both format arguments of the prompt string.
                        actionDialog.setPromptText(DkApp.get().getString(AppResources.StringRes.account__merge__prompt_auto_login, new Object[] {
                                request.getAppKey(),
                                request.getAppKey()
                        }));

                        actionDialog.setOkLabel(AppResources.StringRes.account__merge__merge_auto_login);
                        actionDialog.setNoLabel(AppResources.StringRes.account__merge__switch_auto_login);
                        // Back presses and outside touches cannot close the dialog, so it ends
                        // through the listener's OK or No handling.
                        actionDialog.setCancelOnBack(false);
                        actionDialog.setCancelOnTouchOutside(false);
                        actionDialog.show(listener);
                        return actionDialog;
                    }
                }
        );




    }

    @Override
    public void onNo(Dialog dialog)
    {
        // Failure is reported to the status callback, and the loading dialog hidden, before the
        // session is cleared.
        onFailure();
        // Only accounts that are AbstractAccountService instances have their session cleared; a
        // null account or any other type skips this step.
        if ((this.account != null) && ((this.account instanceof AbstractAccountService)))
            ((AbstractAccountService)this.account).clearSession();
        // On the XIAO_MI brand the new login starts only in logout's done callback, so it follows
        // a finished logout; other brands log in at once without logging out.
        if (AccountManager.getInstance().getBrand().equals(DeviceBrand.XIAO_MI)) {
            AccountManager.getInstance().logout(new Account2.DoneCallback() {
                @Override
                public void onDone(Account2 account2) {
                    AccountManager.getInstance().login((Account2.StatusCallback)null);
                }
            });
            return;
        }
        else {
            AccountManager.getInstance().login((Account2.StatusCallback)null);
        }
    }

}
