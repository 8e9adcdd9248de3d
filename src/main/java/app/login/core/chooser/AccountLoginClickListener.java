/*
 * Click listener that dismisses the choose-login dialog and then asks AccountManager to log in
 * with an account, passing on the stored status callback.
 */
package app.login.core.chooser;

import android.view.View;

import app.login.core.Account2;
import app.login.core.AccountManager;

class AccountLoginClickListener implements View.OnClickListener {
    final ChooseLoginDialog dialog;
    final Account2.StatusCallback callback;

    AccountLoginClickListener(ChooseLoginDialog dialog, Account2.StatusCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        AccountManager.getInstance().loginWithAccount(callback);
    }
}
