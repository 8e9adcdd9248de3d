package com.norlatix.common.exception;

import org.json.JSONObject;

/** The server answered, with an error code other than 200 and its description. */
public class ServerErrorCodeException extends PaymentException {
    private final int mServerErrorCode;
    private final String mServerErrorDesc;
    private final JSONObject mResult;
    /**
     * Not final, because it is set after construction. setTaskResult returns this so it can be
     * chained inside a throw statement.
     */
    private Object mTaskResult;

    public ServerErrorCodeException(int errorCode, String errorDesc, JSONObject result) {
        // The message reads "code : description", e.g. code 8000 with description "x" gives "8000
        // : x".
        super(errorCode + " : " + errorDesc);
        mServerErrorCode = errorCode;
        mServerErrorDesc = errorDesc;
        mResult = result;
    }

    /** The task's result as far as it was read from the answer, or null. */
    public Object getTaskResult() {
        return mTaskResult;
    }

    public ServerErrorCodeException setTaskResult(Object taskResult) {
        mTaskResult = taskResult;
        return this;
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
        // 6 marks this class's kind. The listener reports getServerErrorCode instead, e.g. 1993.
        return 6;
    }

    @Override
    public String getIdentifier() {
        return "SE";
    }
}
