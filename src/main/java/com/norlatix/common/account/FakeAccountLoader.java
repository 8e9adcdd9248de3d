package com.norlatix.common.account;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account of a payment without an account: there is nobody to load, no user id and no token;
 * the requests go out without the account's cookies.
 */
public class FakeAccountLoader implements AccountLoader {
    /**
     * Nothing is written to the parcel, so reading it back only makes a new empty loader.
     */
    public static final Parcelable.Creator<AccountLoader> CREATOR = new Parcelable.Creator<AccountLoader>() {
        public AccountLoader createFromParcel(Parcel in) {
            return new FakeAccountLoader();
        }

        public AccountLoader[] newArray(int size) {
            return new FakeAccountLoader[size];
        }
    };

    @Override
    public boolean isAccountChanged(Context context) {
        // There is no account that could change.
        return false;
    }

    @Override
    public void load(Context context) {
    }

    @Override
    public void reload(Context context) {
    }

    @Override
    public String getUserId() {
        // Empty rather than null, like the user loader before its first load.
        return "";
    }

    @Override
    public AccountToken getAccountToken() {
        // The requests then carry no token.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
