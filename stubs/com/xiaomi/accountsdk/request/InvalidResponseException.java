package com.xiaomi.accountsdk.request;

/**
 * Stand-in for the account SDK's exception (no registry serves the SDK): the server's answer was not one the request can take.
 */
public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
