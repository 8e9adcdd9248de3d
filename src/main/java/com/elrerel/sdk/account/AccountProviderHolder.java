/*
 * Keeps one static IMibiAccountProvider: get returns null until put is called, and each put
 * replaces the previous one.
 */
package com.elrerel.sdk.account;

import com.elrerel.sdk.IMibiAccountProvider;

public class AccountProviderHolder {
    private static IMibiAccountProvider sInstance;

    public static IMibiAccountProvider get() {
        return sInstance;
    }

    public static void put(IMibiAccountProvider mibiAccountProvider) {
        sInstance = mibiAccountProvider;
    }
}
