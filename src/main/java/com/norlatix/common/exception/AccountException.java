package com.norlatix.common.exception;

import com.norlatix.common.R;

/** The account could not be loaded or its token was refused. */
public class AccountException extends PaymentException {

    public AccountException() {
    }

    public AccountException(Throwable cause) {
        super(cause);
    }

    @Override
    public int getErrorCode() {
        // Code 4 with identifier "AC" puts "AC4" in the shown message.
        // ServiceTokenExpiredException keeps code 4.
        return 4;
    }

    @Override
    public int getErrorSummaryRes() {
        return R.string.mibi_error_account_summary;
    }

    @Override
    public String getIdentifier() {
        return "AC";
    }
}
