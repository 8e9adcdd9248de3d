/*
 * Base of the errors for requests that got no answer; its subclasses keep code 3 and set their own
 * identifier, so NotConnectedException shows as "NC3".
 */
package com.norlatix.common.exception;

import com.norlatix.common.R;

/** The request could not reach the payment server. */
public class NetworkException extends PaymentException {

    public NetworkException() {
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

    @Override
    public int getErrorCode() {
        return 3;
    }

    @Override
    public int getErrorSummaryRes() {
        return R.string.mibi_error_network_summary;
    }

    @Override
    public String getIdentifier() {
        return "NT";
    }
}
