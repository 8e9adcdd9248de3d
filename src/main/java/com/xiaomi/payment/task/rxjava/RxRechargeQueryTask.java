/*
 * Looks up one recharge by process id and charge order id, and copies its status, amount,
 * resulting balance and description into Result.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks how a recharge went: its status (as RxQueryAndPayTask's), the amount and the new balance. */
public class RxRechargeQueryTask extends RxBasePaymentTask<RxRechargeQueryTask.Result> {

    public static class Result {
        public String mChargeStatus;
        public long mRechargeFee;
        /** The balance after it, -1 where the server doesn't tell it. */
        public long mBalance;
        public String mErrorDesc;
    }

    public RxRechargeQueryTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/queryRecharge"), parameter, "processId", "chargeOrderId");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // Only chargeStatus is required; when it is missing, the JSONException becomes a
            // ResultException before any other field is read.
            result.mChargeStatus = json.getString("chargeStatus");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // These reads sit outside the try because opt readers don't throw: a missing rechargeFee
        // gives 0 and a missing chargeDesc gives an empty string, so a recharge of unknown amount
        // reads as 0.
        result.mRechargeFee = json.optLong("rechargeFee");
        result.mBalance = json.optLong("balance", -1);
        result.mErrorDesc = json.optString("chargeDesc");
    }
}
