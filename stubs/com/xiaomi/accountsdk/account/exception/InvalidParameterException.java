package com.xiaomi.accountsdk.account.exception;

/** Stand-in for the account SDK's exception (the SDK is not published): the server refused a value. */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
