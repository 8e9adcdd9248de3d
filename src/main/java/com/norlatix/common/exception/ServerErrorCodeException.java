package com.norlatix.common.exception;

import org.json.JSONObject;

/** The server answered, with an error code other than 200 and its description. */
public class ServerErrorCodeException extends PaymentException {
    private final int mServerErrorCode;
    private final String mServerErrorDesc;
    private final JSONObject mResult;

    public ServerErrorCodeException(int errorCode, String errorDesc, JSONObject result) {
        super(errorCode + " : " + errorDesc);
        mServerErrorCode = errorCode;
        mServerErrorDesc = errorDesc;
        mResult = result;
    }

    public int getServerErrorCode() {
        return mServerErrorCode;
    }

    public String getServerErrorDesc() {
        return mServerErrorDesc;
    }

    public JSONObject getResult() {
        return mResult;
    }

    @Override
    public int getErrorCode() {
        return 6;
    }

    @Override
    public String getIdentifier() {
        return "SE";
    }
}
