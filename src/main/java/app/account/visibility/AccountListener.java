package app.account.visibility;

import android.accounts.Account;

/**
 * 账号变化观察者。
 * Told the account that the store holds now (null for none); the callers name it {@code onAccount}
 * or {@code onAccountChanged}: a listener implements one, and each calls the other.
 */
public interface AccountListener {
    default void onAccountChanged(Account account) {
        onAccount(account);
    }

    default void onAccount(Account account) {
        onAccountChanged(account);
    }
}
