package app.account.visibility;

import android.accounts.Account;

/**
 * 账号变化观察者。
 * Told the account that the store holds now (null for none); the callers name it {@code onAccount},
 * {@code onAccountChanged} or {@code onAccountAvailable}: a listener implements one, and each calls
 * the next.
 */
public interface AccountListener {
    default void onAccountChanged(Account account) {
        onAccount(account);
    }

    default void onAccount(Account account) {
        onAccountAvailable(account);
    }

    default void onAccountAvailable(Account account) {
        onAccountChanged(account);
    }
}
