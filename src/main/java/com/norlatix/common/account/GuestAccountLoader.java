/*
 * Account loader for the guest account: load asks the registry's guest provider for the account
 * under the common service id, reload asks it to renew the service token, and each stores the
 * returned token for getUserId and getAccountToken to read. Provider AccountsException failures
 * are rethrown wrapped in AccountException.
 */
package com.norlatix.common.account;

import android.accounts.AccountsException;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlatix.common.data.CommonConstants;
import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.PaymentException;

class GuestAccountLoader implements AccountLoader {
    /**
     * Builds a fresh loader without reading the parcel, so its token is null until load is called
     * again.
     */
    public static final Parcelable.Creator<AccountLoader> CREATOR = new Parcelable.Creator<AccountLoader>() {
        public AccountLoader createFromParcel(Parcel in) {
            return new GuestAccountLoader();
        }

        public AccountLoader[] newArray(int size) {
            return new GuestAccountLoader[size];
        }
    };
    /**
     * Null until load or reload succeeds; each successful call replaces it wholesale.
     */
    private AccountToken mAccountToken;

    GuestAccountLoader() {
    }

    @Override
    public boolean isAccountChanged(Context context) {
        return false;
    }

    @Override
    public synchronized void load(Context context) throws PaymentException {
        try {
            this.mAccountToken = AccountRegistry.getGuestAccountProvider().getGuestAccount(context, CommonConstants.SERVICE_ID);
        } catch (AccountsException e) {
            throw new AccountException(e);
        }
    }

    @Override
    public synchronized void reload(Context context) throws PaymentException {
        try {
            this.mAccountToken = AccountRegistry.getGuestAccountProvider().renewServiceToken(context, CommonConstants.SERVICE_ID);
        } catch (AccountsException e) {
            throw new AccountException(e);
        }
    }

    @Override
    public String getUserId() {
        // Returns an empty string rather than null while no token has been loaded.
        return this.mAccountToken == null ? "" : this.mAccountToken.getUserId();
    }

    @Override
    public AccountToken getAccountToken() {
        return this.mAccountToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
