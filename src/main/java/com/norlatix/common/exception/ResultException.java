/*
 * Error for a server answer that cannot be read, such as one RxBasePaymentTask finds without an
 * "errcode"; with code 7 the shown message ends in "[RS7]".
 */
package com.norlatix.common.exception;

import com.norlatix.common.R;

/** The server's answer could not be read. */
public class ResultException extends PaymentException {

    public ResultException(String message) {
        super(message);
    }

    public ResultException(Throwable cause) {
        super(cause);
    }

    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getErrorCode() {
        return 7;
    }

    @Override
    public int getErrorSummaryRes() {
        return R.string.mibi_error_result_summary;
    }

    @Override
    public String getIdentifier() {
        return "RS";
    }
}
