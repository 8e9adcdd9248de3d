/*
 * Account listener that keeps a TextView label in step with the signed-in system account. A null
 * account resets the label to the account__shared__mi_login string. Otherwise the
 * account__choose_login_dialog__system template is filled with the account's name.
 */
package app.login.core.chooser;

import android.accounts.Account;
import android.content.Context;
import android.widget.TextView;

import app.reader.common.util.UiThread;
import app.account.visibility.AccountManagerFacade.AccountListener;
import app.reader.res.R;

class LocalAccountLabelListener implements AccountListener {
    final ChooseLoginDialog dialog;
    final TextView label;
    final Context context;

    LocalAccountLabelListener(ChooseLoginDialog dialog, TextView label, Context context) {
        this.dialog = dialog;
        this.label = label;
        this.context = context;
    }

    @Override
    public void onAccountChanged(final Account loginAccount) {
        // The change is posted to the UI thread, since Android views may be touched only there,
        // whichever thread delivers the callback.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginAccount == null) {
                    label.setText(context.getString(R.string.account__shared__mi_login));
                } else {
                    label.setText(String.format(context.getString(R.string.account__choose_login_dialog__system),
                            loginAccount.name));
                }
            }
        });
    }
}
