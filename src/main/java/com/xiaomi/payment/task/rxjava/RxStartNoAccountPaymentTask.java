/*
 * Begins an account-less payment for an order and parses both outcomes: on success the order fee
 * and recharge types, and on error only the settled-order fields. readSettled is called on both
 * paths, so a settled result can come with either a success answer or an error answer.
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

/**
 * Starts the payment of an order without an account: the server answers the order's fee and the
 * ways to pay it, or the result of an order that is settled already.
 */
public class RxStartNoAccountPaymentTask extends RxBasePaymentTask<RxStartNoAccountPaymentTask.Result> {

    /**
     * Inherits mRechargeTypes and mLastChargeType from RxRechargeTypeTask.Result;
     * parseResultInSuccess here fills only mRechargeTypes.
     */
    public static class Result extends RxRechargeTypeTask.Result {
        public long mOrderFee;
        public String mResult;
        public int mResultErrorCode;
        public String mResultErrorDesc;
    }

    public RxStartNoAccountPaymentTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/na/startPayment"), parameter,
                "processId", "order", "channels", "payment_pay_channel");
    }

    private static void readSettled(JSONObject json, Result result) {
        // The three settled fields are read only when the answer has a result key. Otherwise they
        // keep their defaults (null, 0, null), and a null mResult tells callers that no settled
        // result came.
        if (json.has("result")) {
            result.mResult = json.optString("result");
            result.mResultErrorCode = json.optInt("resultErrcode");
            result.mResultErrorDesc = json.optString("resultErrDesc");
        }
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // orderFee and rechargeTypes are both required: if either is missing, the
            // JSONException becomes a ResultException and readSettled is not reached.
            result.mOrderFee = json.getLong("orderFee");
            result.mRechargeTypes = com.xiaomi.payment.recharge.RechargeManager.parseRechargeTypes(
                    json.getJSONArray("rechargeTypes"), com.xiaomi.payment.recharge.RechargeManager.get()::getRecharge);
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        readSettled(json, result);
    }

    @Override
    protected void parseResultInError(JSONObject json, Result result) {
        // An error answer still carries the settled fields when it has a result key, so callers
        // can show them.
        readSettled(json, result);
    }
}
