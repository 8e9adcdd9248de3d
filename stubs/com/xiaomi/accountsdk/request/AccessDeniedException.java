package com.xiaomi.accountsdk.request;

/**
 * Stand-in for the account SDK's exception (no registry serves the SDK): the server refused the account access (HTTP 403).
 */
public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
