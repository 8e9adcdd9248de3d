/*
 * Redeems a voucher code within a payment process and reads back the charge order id and the
 * voucher's value in mibi.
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

/** Recharges by a voucher's code: the answer tells the order and what the voucher was worth. */
public class RxVoucherTask extends RxBasePaymentTask<RxVoucherTask.Result> {

    public static class Result {
        public String mChargeOrderId;
        public long mDenominationMibi;
    }

    public RxVoucherTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/recharge/voucher"), parameter, "processId", "voucherCode");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        // Neither field is required: a missing chargeOrderId becomes an empty string, and the task
        // still succeeds.
        result.mChargeOrderId = json.optString("chargeOrderId");
        // A missing denominationMibi becomes 0, so a 0 can mean either a voucher worth nothing or
        // no value in the answer.
        result.mDenominationMibi = json.optLong("denominationMibi");
    }
}
