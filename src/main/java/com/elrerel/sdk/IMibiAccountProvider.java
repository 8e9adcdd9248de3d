package com.elrerel.sdk;

import android.accounts.AccountsException;
import android.content.Context;

import com.norlatix.common.account.AccountToken;

/**
 * The host app's account, as the payment screens ask for it: the signed-in user's token for a
 * service. The host puts its provider into {@link com.elrerel.sdk.account.AccountProviderHolder}.
 */
public interface IMibiAccountProvider {
    /** The signed-in user's token for the service, or null when nobody is signed in. */
    AccountToken getAccountToken(Context context, String serviceId) throws AccountsException;

    /** Drops the token that the server refused and gives a new one. */
    AccountToken renewAccountToken(Context context, String serviceId) throws AccountsException;
}
