package com.norlatix.common.exception;

import com.norlatix.common.R;

/**
 * Base of the payment SDK's errors: each kind has an error code, a summary text to show and an
 * identifier that the shown message carries in brackets.
 */
public class PaymentException extends Exception {

    public PaymentException() {
    }

    public PaymentException(String message) {
        super(message);
    }

    public PaymentException(Throwable cause) {
        super(cause);
    }

    public PaymentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * RxBaseErrorHandleTaskListener also reports code 1 for any throwable that is not a
     * PaymentException.
     */
    public int getErrorCode() {
        return 1;
    }

    public int getErrorSummaryRes() {
        return R.string.mibi_error_common_summary;
    }

    /**
     * The kind's short name and its code, e.g. "NT3" for a network error.
     */
    public String getIdentifier() {
        return "PM";
    }

    public String getFullIdentifier() {
        // Identifier then code: "PM1" here, "RS7" for ResultException.
        // RxBaseErrorHandleTaskListener shows it in brackets after the summary.
        return getIdentifier() + getErrorCode();
    }
}
