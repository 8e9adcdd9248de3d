package com.norlatix.common.exception;

import com.norlatix.common.R;

/** The server's certificate is not valid at the device's date, so the clock is likely wrong. */
public class CertificateDateNotValidException extends NetworkException {

    public CertificateDateNotValidException(Throwable cause) {
        super(cause);
    }

    @Override
    public int getErrorSummaryRes() {
        // Keeps the network code 3, so the message carries "CD3", but shows its own summary about
        // the date.
        return R.string.mibi_error_certificate_date_summary;
    }

    @Override
    public String getIdentifier() {
        return "CD";
    }
}
