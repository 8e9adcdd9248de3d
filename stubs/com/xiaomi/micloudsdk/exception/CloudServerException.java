package com.xiaomi.micloudsdk.exception;

/**
 * Stand-in for the cloud SDK's exception (no registry serves the SDK): the cloud server failed the
 * request, with the HTTP status it answered.
 */
public class CloudServerException extends Exception {
    public final int statusCode;

    public CloudServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
