package com.norlatix.common.account;

import android.content.Context;
import android.os.Parcelable;

import com.norlatix.common.exception.PaymentException;

/**
 * Loads the account that the payment requests run under. It travels inside the session, and is
 * loaded again where it arrives.
 */
public interface AccountLoader extends Parcelable {

    /**
     * True when the signed-in account is no longer the one last loaded.
     */
    boolean isAccountChanged(Context context);

    void load(Context context) throws PaymentException;

    /** Gets a new token after the server refused the current one. */
    void reload(Context context) throws PaymentException;

    String getUserId();

    /**
     * Null before a successful load, and always null for a payment without an account.
     */
    AccountToken getAccountToken();
}
