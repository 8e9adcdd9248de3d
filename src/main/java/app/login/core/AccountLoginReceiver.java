/*
 * Handles a broadcast whose integer extra equals 1 by calling execute on the registered
 * AccountKind, but only when that account is not logged in, reports one particular device brand
 * and has an empty user name.
 */
package app.login.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.reader.core.util.Strings;

public class AccountLoginReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // The default of -1 is returned when the extra is absent, so a missing extra never
            // matches type 1.
            int loginType = intent.getIntExtra(Strings.lookup(""), -1);
            if (loginType == 1 && AccountManager.getInstance() != null) {
                AccountKind accountKind = AccountManager.getInstance().getAccount(AccountKind.class);
                if (accountKind != null && !accountKind.isLoggedIn() && accountKind.getBrand().equals(DeviceBrand.XIAO_MI)) {
                    // The cast assumes getParams returns an AccountUser; a failed cast, like any
                    // other exception here, is swallowed by the catch below.
                    AccountUser user = (AccountUser) accountKind.getParams();
                    if (TextUtils.isEmpty(user.name)) {
                        // The completion listener is empty, so the call's outcome is not used.
                        accountKind.execute(new Account2.OnDoneListener() {
                            @Override
                            public void onDone(Account2 account) {
                            }
                        });
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
