package com.norlatix.common.account;

import android.accounts.AccountsException;
import android.content.Context;

/**
 * Where the account loaders find the providers of their tokens.
 */
public class AccountRegistry {

    /** Gives the tokens of a guest, who pays without signing in. */
    public interface GuestAccountProvider {
        AccountToken getGuestAccount(Context context, String serviceId) throws AccountsException;

        AccountToken renewServiceToken(Context context, String serviceId) throws AccountsException;
    }

    /**
     * Static, so one provider serves every loader in the process.
     */
    private static GuestAccountProvider sGuestAccountProvider;

    public static GuestAccountProvider getGuestAccountProvider() throws AccountsException {
        // Throws rather than returning null, so a provider that was never set reaches callers as
        // an account error.
        if (sGuestAccountProvider == null) {
            throw new AccountsException("no guest account provider");
        }
        return sGuestAccountProvider;
    }

    public static void setGuestAccountProvider(GuestAccountProvider provider) {
        // Passing null clears it; later lookups then throw.
        sGuestAccountProvider = provider;
    }
}
