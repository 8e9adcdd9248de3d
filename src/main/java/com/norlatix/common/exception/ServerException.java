/*
 * Keeps the HTTP status both as a field and in the message; as code 5 it shows as "[SV5]" in the
 * listener's message, while ServerErrorCodeException covers error codes inside a readable answer.
 */
package com.norlatix.common.exception;

import com.norlatix.common.R;

/** The server answered with an HTTP status other than 200. */
public class ServerException extends PaymentException {
    private final int mResponseCode;

    public ServerException(int responseCode) {
        super("server response code " + responseCode);
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public int getErrorCode() {
        return 5;
    }

    @Override
    public int getErrorSummaryRes() {
        return R.string.mibi_error_server_summary;
    }

    @Override
    public String getIdentifier() {
        return "SV";
    }
}
