/*
 * Immutable value holding a user id with its auth token, service token and security string, all
 * set once in the constructor and read through getters.
 */
package com.norlatix.common.account;

public final class AccountToken {

    private final String mAuthToken;
    private final String mSecurity;
    private final String mServiceToken;
    private final String mUserId;

    public AccountToken(String userId, String authToken, String serviceToken, String security) {
        this.mUserId = userId;
        this.mAuthToken = authToken;
        this.mServiceToken = serviceToken;
        this.mSecurity = security;
    }

    /**
     * Package-private, so only code in this package can read the auth token.
     */
    String getAuthToken() {
        return this.mAuthToken;
    }

    public String getSecurity() {
        return this.mSecurity;
    }

    public String getServiceToken() {
        return this.mServiceToken;
    }

    public String getUserId() {
        return this.mUserId;
    }
}
