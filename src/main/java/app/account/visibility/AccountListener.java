package app.account.visibility;

import android.accounts.Account;

/**
 * 账号变化观察者。
 */
public interface AccountListener {
    void onAccountChanged(Account account);
}
