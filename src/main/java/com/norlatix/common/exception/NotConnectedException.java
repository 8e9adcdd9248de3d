package com.norlatix.common.exception;

/** The device has no network connection, so no request was sent. */
public class NotConnectedException extends NetworkException {

    @Override
    public String getIdentifier() {
        // Thrown before any request when Utils.isConnected is false. The message carries "NC3".
        return "NC";
    }
}
