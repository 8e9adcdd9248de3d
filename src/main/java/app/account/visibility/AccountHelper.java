/*
 * Decides on each refresh whether the facade's current account still matches the first account of
 * a queried type, then activates the facade (and starts sync when the app config is not enabled)
 * or clears it.
 */
package app.account.visibility;

import android.accounts.Account;
import android.content.Context;

import app.reader.core.util.Strings;
import app.api.book.AppConfig;

/**
 * 账号状态辅助类。
 */
public class AccountHelper {
    private static boolean hasMatchingAccount(Context context) {
        AccountManagerFacade fm = AccountManagerFacade.getInstance(context);
        Account currentAccount = fm.getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }

        fm.clearAccount();
        Account[] accounts = fm.getAccountsByType(Strings.decode(""));
        // A null or empty list counts as a match, so an existing current account is kept;
        // otherwise current "a" against list ["b","a"] compares "b" with "a" and fails.
        if (accounts == null || accounts.length == 0) {
            return true;
        }

        return accounts[0].name.equals(currentAccount.name);
    }

    public static AccountManagerFacade getInstance(Context context) {
        return getInstance(context, false);
    }

    public static AccountManagerFacade getInstance(Context context, boolean noActive) {
        if (!noActive) {
            refreshAccountState(context);
        }

        return AccountManagerFacade.getInstance(context);
    }

    public static void refreshAccountState(Context context) {
        AccountManagerFacade fm = AccountManagerFacade.getInstance(context);

        if (AccountHelper.hasMatchingAccount(context)) {
            fm.activate();
            if (!AppConfig.getConfig().isEnabled()) {
                fm.startSync();
            }
        } else {
            fm.clearAccount();
        }
    }
}
