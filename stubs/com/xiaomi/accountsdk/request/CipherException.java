package com.xiaomi.accountsdk.request;

/**
 * Stand-in for the account SDK's exception (no registry serves the SDK): a request's parameters or answer could not be ciphered.
 */
public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
