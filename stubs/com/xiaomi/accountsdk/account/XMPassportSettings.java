package com.xiaomi.accountsdk.account;

import android.content.Context;

/**
 * Stand-in for the account SDK's settings (the SDK is not published): the application context that
 * {@link com.xiaomi.passport.accountmanager.MiAccountManager#get} was first given.
 */
public class XMPassportSettings {
    private static Context applicationContext;

    public static synchronized void ensureApplicationContext(Context context) {
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
