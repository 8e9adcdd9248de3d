package com.xiaomi.accountsdk.request;

/**
 * Stand-in for the account SDK's exception (no registry serves the SDK): the server did not take the account's token (HTTP 401).
 */
public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
