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

    /** A token as the account store keeps it: the token, a comma, the key; null when it has no comma. */
    public static ExtendedAuthToken parse(String token) {
        int comma = token == null ? -1 : token.indexOf(',');
        return comma < 0 ? null : new ExtendedAuthToken(token.substring(0, comma), token.substring(comma + 1));
    }
}
