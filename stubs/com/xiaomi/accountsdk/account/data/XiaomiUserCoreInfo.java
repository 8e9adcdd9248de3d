package com.xiaomi.accountsdk.account.data;

/** Stand-in for the account SDK's user details (the SDK is not published). */
public class XiaomiUserCoreInfo {
    /** The parts of the details asked for. */
    public enum Flag {
        BASE_INFO, BIND_ADDRESS, EXTRA_INFO
    }

    public final String userId;
    public final String userName;
    public final String avatarAddress;
    public final String safePhone;
    public final String emailAddress;

    public XiaomiUserCoreInfo(String userId, String userName, String avatarAddress, String safePhone,
            String emailAddress) {
        this.userId = userId;
        this.userName = userName;
        this.avatarAddress = avatarAddress;
        this.safePhone = safePhone;
        this.emailAddress = emailAddress;
    }
}
