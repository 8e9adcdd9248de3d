package com.xiaomi.passport.servicetoken.data;

import android.accounts.Account;

/**
 * Stand-in for the account SDK's answer to "may this app see the system account" (the SDK is not
 * published): the account store's answer, {@link ErrorCode#ERROR_NO_ACCOUNT} while it is empty.
 */
public class XmAccountVisibility {
    public enum ErrorCode {
        ERROR_NONE, ERROR_NO_ACCOUNT, ERROR_PRE_ANDROID_O, ERROR_NOT_SUPPORT, ERROR_CANCELLED, ERROR_UNKNOWN
    }

    public final ErrorCode errorCode;
    public final boolean visible;
    public final Account account;

    public XmAccountVisibility(ErrorCode errorCode, boolean visible, Account account) {
        this.errorCode = errorCode;
        this.visible = visible;
        this.account = account;
    }
}
