package com.norlatix.common.exception;

/** The server answered that the service token expired (code 1984). */
public class ServiceTokenExpiredException extends AccountException {

    @Override
    public String getIdentifier() {
        // Inherits code 4 and the account summary, so the message carries "TE4". RxBasePaymentTask
        // retries once after reloading the account, and a second expiry reaches the listener.
        return "TE";
    }
}
