package com.norlatix.common.exception;

/** The connection to the payment server failed; the cause tells why. */
public class ConnectionException extends NetworkException {

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getIdentifier() {
        // Code and summary come from NetworkException, so the message carries "CN3".
        return "CN";
    }
}
