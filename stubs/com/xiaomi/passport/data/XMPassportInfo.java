package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

/**
 * Stand-in for the account SDK's passport info (the SDK is not published): the system account that
 * signs the requests to a service, with its token for it; none while the store holds no account.
 */
public class XMPassportInfo {
    public final String userId;
    public final String serviceId;
    public final String serviceToken;

    private XMPassportInfo(String userId, String serviceId, String serviceToken) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
    }

    public static XMPassportInfo build(Context context, String serviceId) {
        MiAccountManager manager = MiAccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        if (accounts.length == 0) {
            return null;
        }
        return new XMPassportInfo(accounts[0].name, serviceId,
                manager.blockingGetAuthToken(accounts[0], serviceId, false));
    }
}
