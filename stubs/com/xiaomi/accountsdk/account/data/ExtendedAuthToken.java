package com.xiaomi.accountsdk.account.data;

/**
 * Stand-in for the account SDK's service token (no registry serves the SDK): the token that a
 * service's requests carry, and the security key that goes with it.
 */
public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    public ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }
}
