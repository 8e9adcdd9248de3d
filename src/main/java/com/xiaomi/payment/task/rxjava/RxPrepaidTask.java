/*
 * Sends a prepaid-card recharge for one payment process and returns the charge order id that the
 * server assigns. getConnection builds the request from the recharge address, the caller's
 * parameter and the named keys, and parseResultInSuccess copies the single answer field into
 * Result.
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

/** Recharges by a prepaid card's number and password; the server charges the card later. */
public class RxPrepaidTask extends RxBasePaymentTask<RxPrepaidTask.Result> {

    public static class Result {
        public String mChargeOrderId;
    }

    public RxPrepaidTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return createConnection(MibiConstants.getUrl("p/recharge/prepaidCard"), parameter,
                "processId", "channel", "carrier", "cardnum1", "cardnum2", "chargeFee");
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        // optString gives an empty string when the answer lacks chargeOrderId, so the task still
        // succeeds; callers should test for empty, not null.
        result.mChargeOrderId = json.optString("chargeOrderId");
    }
}
