package com.xiaomi.payment.mipay;

import android.app.Activity;

import com.norlatix.sdk.IAccountProvider;

/** The account that the wallet app's SDK pays with: the one signed in to this app. */
public class AccountProvider implements IAccountProvider {
    private final Activity mActivity;

    /**
     * Keeps the activity it is made with.
     */
    public AccountProvider(Activity activity) {
        mActivity = activity;
    }
}
