package com.xiaomi.accountsdk.account.data;

/** Stand-in for the account SDK's editable profile (the SDK is not published). */
public class XiaomiUserProfile {
    private final String userId;
    private String userName;

    public XiaomiUserProfile(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
