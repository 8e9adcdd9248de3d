/*
 * Signs a user in at the account server with a password. setParams must supply the credentials
 * before the task loads, or the request carries whatever an empty parameter set returns. doLoad
 * sends the request, treats any code other than 0 as an account failure, and on success keeps the
 * code and the returned location.
 */
package com.xiaomi.payment.task.rxjava;

import android.accounts.AccountsException;
import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.task.rxjava.RxTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONObject;

/**
 * Signs the payer in again at the account server with the password ("userName", "password"):
 * code 0 is done, with the address that proves it; a refused password is an account error that
 * carries the server's description.
 */
public class RxLoginTask extends RxTask<RxLoginTask.Result> {
    private final Context mContext;
    private SortedParameter mParams = new SortedParameter();

    public static class Result {
        public int mResultCode;
        public String mStsUrl;
    }

    public RxLoginTask(Context context) {
        super(Result.class);
        mContext = context.getApplicationContext();
    }

    public void setParams(SortedParameter params) {
        mParams = params;
    }

    @Override
    protected void doLoad(Result result) throws PaymentException {
        // No session is passed because the user is not signed in yet. The address comes from the
        // account base URL, not the payment URL.
        Connection connection = ConnectionFactory.createConnection(mContext, null,
                MibiConstants.getAccountBaseUrl("login"));
        // The parameter "userName" is sent as "user", and only these three keys are forwarded.
        connection.getParameter().add("user", mParams.get("userName"));
        connection.getParameter().add("password", mParams.get("password"));
        connection.getParameter().add("processId", mParams.get("processId"));
        JSONObject json = connection.requestJSON();
        // A missing code reads as -1, so an answer without a code counts as a failure.
        int code = json.optInt("code", -1);
        if (code != 0) {
            throw new AccountException(new AccountsException(json.optString("desc")));
        }
        result.mResultCode = code;
        // The location is optional, so a success without it still completes.
        result.mStsUrl = json.optString("location");
    }
}
