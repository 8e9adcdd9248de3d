/*
 * Holds the signed-in user's token, which it gets from the account provider that
 * AccountProviderHolder gives. load fetches the current token and reload asks for a renewed one;
 * both store it only after checking it has a user id. isAccountChanged compares the provider's
 * current user with the stored token's user. The parcel carries no state, so the receiving side
 * must call load before it has a user id or token.
 */
package com.norlatix.common.account;

import android.accounts.AccountsException;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrerel.sdk.IMibiAccountProvider;
import com.elrerel.sdk.account.AccountProviderHolder;
import com.norlatix.common.data.CommonConstants;
import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.PaymentException;

/**
 * The signed-in user's account, whose token the host app's account provider
 * ({@link AccountProviderHolder}) gives. Like the guest loader, nothing but the type travels in
 * a parcel: the token is loaded again on the receiving side.
 */
public class UserAccountLoader implements AccountLoader {
    public static final Parcelable.Creator<AccountLoader> CREATOR = new Parcelable.Creator<AccountLoader>() {
        public AccountLoader createFromParcel(Parcel in) {
            // A new loader holds no token until load runs, so getUserId gives "" and
            // getAccountToken gives null.
            return new UserAccountLoader();
        }

        public AccountLoader[] newArray(int size) {
            return new UserAccountLoader[size];
        }
    };

    private AccountToken mAccountToken;

    /**
     * Every provider call goes through here, so a missing provider becomes an AccountException
     * before any token is asked for.
     */
    private static IMibiAccountProvider provider() throws AccountException {
        IMibiAccountProvider provider = AccountProviderHolder.get();
        if (provider == null) {
            throw new AccountException();
        }
        return provider;
    }

    private static AccountToken checked(AccountToken token) throws AccountException {
        // no token, or one without a user, means nobody is signed in
        if (token == null || TextUtils.isEmpty(token.getUserId())) {
            throw new AccountException();
        }
        return token;
    }

    @Override
    public boolean isAccountChanged(Context context) {
        try {
            AccountToken current = provider().getAccountToken(context, CommonConstants.SERVICE_ID);
            // A loader that was never loaded never counts as changed. With user "A" stored, a
            // current token that is null or belongs to "B" gives true.
            return mAccountToken != null && (current == null
                    || !TextUtils.equals(current.getUserId(), mAccountToken.getUserId()));
        } catch (AccountsException | AccountException e) {
            // When the provider can't be reached, the account counts as changed.
            return true;
        }
    }

    @Override
    public synchronized void load(Context context) throws PaymentException {
        try {
            mAccountToken = checked(provider().getAccountToken(context, CommonConstants.SERVICE_ID));
        } catch (AccountsException e) {
            // The cause is kept inside the AccountException.
            throw new AccountException(e);
        }
    }

    @Override
    public synchronized void reload(Context context) throws PaymentException {
        try {
            // The renewed token is checked the same way, and a failed check leaves the old token
            // in place.
            mAccountToken = checked(provider().renewAccountToken(context, CommonConstants.SERVICE_ID));
        } catch (AccountsException e) {
            throw new AccountException(e);
        }
    }

    @Override
    public String getUserId() {
        return mAccountToken == null ? "" : mAccountToken.getUserId();
    }

    @Override
    public AccountToken getAccountToken() {
        return mAccountToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
